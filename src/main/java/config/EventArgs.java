package config;

/**
 * Data passed with an event to its handlers.
 */
public interface EventArgs
{
}
