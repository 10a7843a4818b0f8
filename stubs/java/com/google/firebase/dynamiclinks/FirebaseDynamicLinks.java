package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links (cloud service, not reachable here): short links are made
 * and kept in this process, and an incoming intent's data is resolved back to its long link.
 */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static final String DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Map<String, Uri> longLinks = new HashMap<>();
    private static final Map<String, Uri> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Uri link;
        synchronized (longLinks) {
            link = data == null ? null : longLinks.get(data.toString());
        }
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }

    static Uri shorten(String domainUriPrefix, Uri link, int length) {
        synchronized (longLinks) {
            Uri known = shortLinks.get(link.toString());
            if (known != null) {
                return known;
            }
            // Codes count the stored links in base 62, padded with 'a', so the first
            // four-character code is aaab; an unguessable suffix is predictable here, unlike the
            // real service's.
            long number = longLinks.size() + 1;
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < length; i++) {
                code.append(DIGITS.charAt((int) (number % DIGITS.length())));
                number /= DIGITS.length();
            }
            Uri shortLink = Uri.parse(domainUriPrefix + "/" + code.reverse());
            longLinks.put(shortLink.toString(), link);
            shortLinks.put(link.toString(), shortLink);
            return shortLink;
        }
    }
}
