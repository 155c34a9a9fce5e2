/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package com.teamdev.jxbrowser.frame;

/** An editing command for a page; this stand-in runs none. */
public final class EditorCommand {

    private EditorCommand() {
    }

    public static EditorCommand scrollPageBackward() {
        return new EditorCommand();
    }
}
