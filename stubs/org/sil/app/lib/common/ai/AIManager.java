// Stand-in for the AI library's manager (org.sil.app.lib.common.ai.AIManager): the app's entry to its AI services.
package org.sil.app.lib.common.ai;

/**
 * The app's AI services; the reader only holds it, so it has no members.
 */
public class AIManager {
}
