package app.bible.navigation;

import config.EventArgs;

/**
 * The arguments of a media-file walk that only looks at the files and asks for nothing.
 */
public class ProbeRequest implements EventArgs {
}
