package config;

/**
 * Metadata held for the app's build.
 */
public class AppMetadata
{
}
