/*
 * DEDICATED is the only install mode defined.
 */
package config;

/**
 * How the app is installed.
 */
public enum InstallMode
{
	DEDICATED
}
