// Stand-in for Google Play services' PlusShare (the share intent to chosen people); see README, stubs/.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
  public static final class Builder {
    private final Intent intent = new Intent(Intent.ACTION_SEND);

    /**
     * The context is ignored, so the intent names no receiving app, unlike the library's Google+
     * share.
     */
    public Builder(Context context) {}

    public Builder setType(String type) {
      intent.setType(type);
      return this;
    }

    public Builder setText(CharSequence text) {
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return this;
    }

    public Builder setContentUrl(Uri url) {
      intent.putExtra("url", url);
      return this;
    }

    public Builder setRecipients(Person from, List<Person> people) {
      ArrayList<String> ids = new ArrayList<>();
      for (Person person : people) {
        ids.add(person.getId());
      }
      intent.putExtra("from", from.getId()).putStringArrayListExtra("recipients", ids);
      return this;
    }

    public Intent getIntent() {
      return intent;
    }
  }
}
