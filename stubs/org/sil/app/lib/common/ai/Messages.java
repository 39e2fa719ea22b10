// Stand-in for the AI library's message list (org.sil.app.lib.common.ai.Messages): the chat messages sent to the AI provider.
package org.sil.app.lib.common.ai;

import java.util.ArrayList;

/**
 * Role and text pairs in the order they are sent.
 */
public class Messages extends ArrayList<String[]> {

	public void add(String role, String text) {
		add(new String[] { role, text });
	}
}
