/*
 * Listens to other apps' notifications and saves those that name a configured sender as club
 * messages. Each posted notification's text extras are cleaned into lines. matchesMonitoredSender
 * checks these lines against the sender setting in ClubMessageStore preferences, and a match
 * becomes a JSON message passed to ClubMessageStore.addMessage. Nothing is stored when no sender
 * is set or the notification comes from this app.
 */
package de.brivavio.bogentraining;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ClubMessageNotificationListener extends NotificationListenerService {
    /**
     * The cap applies to each extracted text and to the notification key before further work.
     */
    private static final int MAX_EXTRACTED_TEXT_CHARS = 64 * 1024;

    private static final String EMAIL_LABEL = "[A-Z0-9](?:[A-Z0-9-]{0,61}[A-Z0-9])?";
    private static final String EMAIL_ATOM = "[A-Z0-9!#$%&'*+/=?^_`{|}~-]+";
    private static final String EMAIL_LOCAL = EMAIL_ATOM + "(?:\\." + EMAIL_ATOM + ")*";
    private static final String EMAIL_DOMAIN = EMAIL_LABEL + "(?:\\." + EMAIL_LABEL + ")+";
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
        "^(" + EMAIL_LOCAL + "@" + EMAIL_DOMAIN + ")$",
        Pattern.CASE_INSENSITIVE);
    /**
     * This finds addresses inside free text; the lookarounds reject a match that would start or
     * end inside a longer run of address characters.
     */
    private static final Pattern EMAIL_TOKEN_PATTERN = Pattern.compile(
        "(?<![A-Z0-9.!#$%&'*+/=?^_`{|}~-])(" + EMAIL_LOCAL + "@" + EMAIL_DOMAIN
            + ")(?![A-Z0-9.!#$%&'*+/=?^_`{|}~-])",
        Pattern.CASE_INSENSITIVE);

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) return;
        if (getPackageName().equals(sbn.getPackageName())) return;

        String monitored = ClubMessageStore.prefs(this).getString(ClubMessageStore.KEY_SENDER, "");
        monitored = monitored == null ? "" : monitored.trim();
        if (monitored.isEmpty()) return;

        Bundle extras = sbn.getNotification().extras;
        if (extras == null) return;

        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence infoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
        CharSequence summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        List<String> candidates = new ArrayList<>();
        add(candidates, title);
        add(candidates, text);
        add(candidates, bigText);
        add(candidates, subText);
        add(candidates, infoText);
        add(candidates, summaryText);
        add(candidates, conversationTitle);
        if (lines != null) {
            for (CharSequence line : lines) add(candidates, line);
        }
        // All text extras are candidates, so the sender may appear in the title, body, lines or
        // any summary field.
        if (!matchesMonitoredSender(candidates, monitored)) return;

        String subject = clean(title);
        String body = clean(text);
        String big = clean(bigText);
        String lineBody = joinLines(lines);
        // The title is the default subject, but a non-empty text that does not itself name the
        // sender replaces it. With title 'Club Board' and text 'Training moved', the subject
        // becomes 'Training moved'.
        if (!body.isEmpty() && !matchesMonitoredSender(
                Collections.singletonList(body), monitored)) {
            subject = body;
        }
        if (subject.isEmpty()) subject = AppLocalePlugin.getString(
            this, R.string.club_message_default_subject);
        // The body prefers big text, then the joined lines, then the plain text; a body equal to
        // the subject is cleared.
        body = !big.isEmpty() ? big : (!lineBody.isEmpty() ? lineBody : body);
        if (body.equals(subject)) body = "";

        // Any exception while building or storing the JSON is caught, and the notification is then
        // dropped.
        try {
            String sourceKey = sbn.getKey() == null ? "" : sbn.getKey();
            if (sourceKey.length() > MAX_EXTRACTED_TEXT_CHARS) {
                sourceKey = sourceKey.substring(0, MAX_EXTRACTED_TEXT_CHARS);
            }
            // The id combines the notification key with its post time.
            String id = sourceKey + "-" + sbn.getPostTime();
            // The id is capped at 1024 chars after the post time is appended.
            if (id.length() > 1024) {
                id = id.substring(0, 1024);
            }
            JSONObject message = new JSONObject();
            message.put("id", id);
            message.put("sourceKey", sourceKey);
            message.put("sender", monitored.trim());
            message.put("subject", subject);
            message.put("body", body);
            message.put("receivedAt", sbn.getPostTime());
            message.put("acknowledged", false);
            message.put("sourcePackage", sbn.getPackageName());
            ClubMessageStore.addMessage(this, message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Setting entries are split on ';', '|', CR and LF. Entries containing '@' must equal an
     * address found in a candidate, ignoring case. Other entries must equal a whole candidate line
     * after lowercasing and collapsing whitespace, so 'Club  Board' matches 'club board' but 'Club
     * Board News' does not.
     */
    private static boolean matchesMonitoredSender(List<String> candidates, String monitored) {
        if (candidates == null || candidates.isEmpty()) return false;

        Set<String> normalizedCandidates = new HashSet<>();
        Set<String> emailAddresses = new HashSet<>();
        for (String candidate : candidates) {
            String normalized = normalize(candidate);
            if (!normalized.isEmpty()) normalizedCandidates.add(normalized);

            Matcher matcher = EMAIL_TOKEN_PATTERN.matcher(candidate == null ? "" : candidate);
            while (matcher.find()) {
                String normalizedAddress =
                    normalizeEmailAddress(matcher.group(1));
                if (!normalizedAddress.isEmpty()) emailAddresses.add(normalizedAddress);
            }
        }

        String[] monitoredEntries = (monitored == null ? "" : monitored).split("[;|\\r\\n]+");
        for (String monitoredEntry : monitoredEntries) {
            String entry = monitoredEntry == null ? "" : monitoredEntry.trim();
            if (entry.isEmpty()) continue;

            if (entry.indexOf('@') >= 0) {
                String normalizedAddress = normalizeEmailAddress(entry);
                if (!normalizedAddress.isEmpty()
                        && emailAddresses.contains(normalizedAddress)) return true;
            } else {
                String normalizedName = normalize(entry);
                if (!normalizedName.isEmpty()
                        && normalizedCandidates.contains(normalizedName)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowercased address, or empty if the text is not one full address, exceeds 254
     * chars, has a local part over 64 chars or a domain over 253.
     */
    private static String normalizeEmailAddress(String value) {
        String address = value == null ? "" : value.trim();
        if (address.isEmpty() || address.length() > 254
                || !EMAIL_ADDRESS_PATTERN.matcher(address).matches()) {
            return "";
        }
        int separator = address.lastIndexOf('@');
        if (separator <= 0 || separator > 64
                || address.length() - separator - 1 > 253) return "";
        return address.toLowerCase(Locale.ROOT);
    }

    private static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT)
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Cleaned text is split into trimmed, non-empty lines, so one multi-line extra yields several
     * candidates.
     */
    private static void add(List<String> out, CharSequence value) {
        String text = clean(value);
        if (text.isEmpty()) return;
        for (String line : text.split("[\\r\\n]+")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
    }

    private static String joinLines(CharSequence[] lines) {
        if (lines == null || lines.length == 0) return "";
        List<String> parts = new ArrayList<>();
        for (CharSequence line : lines) add(parts, line);
        return TextUtils.join("\n", parts);
    }

    /**
     * The text is truncated to the cap, then HTML markup and entities are resolved through
     * Html.fromHtml and the result is trimmed; null gives an empty string.
     */
    private static String clean(CharSequence value) {
        if (value == null) return "";
        String raw = value.toString();
        if (raw.length() > MAX_EXTRACTED_TEXT_CHARS) {
            raw = raw.substring(0, MAX_EXTRACTED_TEXT_CHARS);
        }
        // HTML parsing folds line breaks into spaces, so they become <br> to keep the lines apart.
        raw = raw.replaceAll("\\r\\n|[\\r\\n]", "<br>");
        if (BuildCompat.hasHtmlApi()) {
            return Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
        return Html.fromHtml(raw).toString().trim();
    }

    private static final class BuildCompat {
        /**
         * The two-argument fromHtml needs API level 24 (N); older devices use the one-argument
         * form.
         */
        static boolean hasHtmlApi() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        }
    }
}
