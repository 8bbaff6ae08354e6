// Stand-in for the Google ad service's PublisherAdRequest (an ad request and its builder); see README, stubs/.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public class PublisherAdRequest {
  final Bundle extras;

  PublisherAdRequest(Bundle extras) {
    this.extras = extras;
  }

  public static class Builder {
    private Bundle extras;

    public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
      this.extras = extras;
      return this;
    }

    public PublisherAdRequest build() {
      return new PublisherAdRequest(extras);
    }
  }
}
