/*
 * Holds one profile's name and config text and derives facts from the text once, in the
 * constructor, with line-anchored regular expressions. pendingResponse is the only field that can
 * change later.
 */
package model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Profile {
    public final String name;
    public final String content;
    public final boolean autologin;
    public final String username;
    public final boolean noClientCert;
    public String pendingResponse;

    public Profile(String name, String content) {
        this.name = name;
        this.content = content;
        // autologin is true when no line starts with the auth-user-pass directive; "
        // auth-user-pass\n" makes it false.
        autologin = !Pattern.compile("^\\s*auth-user-pass\\b", Pattern.MULTILINE).matcher(content).find();
        noClientCert = !Pattern.compile("^\\s*(cert\\s|<cert>)", Pattern.MULTILINE).matcher(content).find();
        // Takes the first non-space word after an inline <auth-user-pass> tag;
        // "<auth-user-pass>\nbob\n…" gives "bob".
        Matcher inlineUsername = Pattern.compile("<auth-user-pass>\\s*(\\S+)").matcher(content);
        username = inlineUsername.find() ? inlineUsername.group(1) : null;
    }

    public boolean isResponseRequired() {
        return pendingResponse != null;
    }
}
