/*
 * Checks that ProjectKey.fromKey matches element names and their aliases case-sensitively, and
 * gives UNKNOWN for other text and for null rather than throwing.
 */
package app.keys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProjectKeyTest {

	@Test
	public void fromKeyFindsNamesAndAliasesExactly() {
		assertEquals(ProjectKey.FEATURE, ProjectKey.fromKey("feature"));
		assertEquals(ProjectKey.FEATURE, ProjectKey.fromKey("e"));
		assertEquals(ProjectKey.TRANSLATION_MAPPING, ProjectKey.fromKey("tm"));
		assertEquals(ProjectKey.UNKNOWN, ProjectKey.fromKey("Feature"));
		assertEquals(ProjectKey.UNKNOWN, ProjectKey.fromKey(null));
	}
}
