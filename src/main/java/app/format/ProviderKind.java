/*
 * Sources of phrase timing for the audio: none, tab-separated timings or Aeneas.
 */
package app.format;

/**
 * Where the phrase alignment of the audio comes from: none, tab-separated timings or Aeneas.
 */
public enum ProviderKind {
	NONE, TAB, AENEAS
}
