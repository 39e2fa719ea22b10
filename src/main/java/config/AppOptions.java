package config;

/**
 * Build options of the app, created on first request.
 */
public class AppOptions
{
}
