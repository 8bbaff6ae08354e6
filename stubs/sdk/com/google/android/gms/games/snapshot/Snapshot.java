// Stand-in for Google Play services' Snapshot (an open saved game and its bytes); see README, stubs/.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
  final String name;
  private final Contents contents = new Contents();

  Snapshot(String name, byte[] data) {
    this.name = name;
    contents.data = data;
  }

  public Contents getSnapshotContents() {
    return contents;
  }

  public static final class Contents {
    byte[] data;

    public byte[] readFully() throws java.io.IOException {
      if (Snapshots.unreadable) {
        throw new java.io.IOException("saved game unreadable");
      }
      return data;
    }

    public void writeBytes(byte[] bytes) {
      data = bytes;
    }
  }
}
