// Stand-in for Google Play services' Person (a person's id, name and picture); see README, stubs/.
package com.google.android.gms.plus.model.people;

public final class Person {
  private final String id;
  private final String displayName;
  private final Image image;

  /**
   * Built directly here; in Google Play services Person is an interface and cannot be constructed.
   */
  public Person(String id, String displayName, String imageUrl) {
    this.id = id;
    this.displayName = displayName;
    image = new Image(imageUrl);
  }

  public String getId() {
    return id;
  }

  public boolean hasDisplayName() {
    return displayName != null;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Image getImage() {
    return image;
  }

  public static final class Image {
    private final String url;

    Image(String url) {
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }
}
