/*
 * Holds the target of the pages, which starts as APP.
 */
package app.settings;

/**
 * What the pages are made for: the app itself, or an export.
 */
public class ExportConfig {

	private ExportTarget target = ExportTarget.APP;

	public ExportTarget getTarget() {
		return target;
	}
}
