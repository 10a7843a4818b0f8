package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links (cloud service, not reachable here): builds a short link
 * for a long link under the given domain prefix; FirebaseDynamicLinks resolves it back.
 */
public class DynamicLink {

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * The parameters are dropped, like the package name given to AndroidParameters.Builder;
         * the real builder puts both into the link it has Firebase shorten.
         */
        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalStateException("link and domain prefix are required"));
            }
            Uri shortLink = FirebaseDynamicLinks.shorten(domainUriPrefix, link,
                    suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17);
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static class AndroidParameters {
        AndroidParameters() {
        }

        public static class Builder {
            public Builder(String packageName) {
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }
}
