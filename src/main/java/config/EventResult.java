/*
 * CONTINUE is the only result a handler can return.
 */
package config;

/**
 * What an event handler asks for after handling an event.
 */
public enum EventResult
{
	CONTINUE
}
