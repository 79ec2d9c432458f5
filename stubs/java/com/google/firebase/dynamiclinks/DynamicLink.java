// Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks): the short link is on the long
// link's own domain, its path a hash of the long link, handed back as a completed gms Task.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    public static final class Builder {
        private Uri longLink;

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri shortLink = new Uri.Builder().scheme(longLink.getScheme()).authority(longLink.getAuthority())
                    .appendPath(Integer.toString(longLink.toString().hashCode() & Integer.MAX_VALUE, 36)).build();
            return Tasks.forResult(() -> shortLink);
        }
    }
}
