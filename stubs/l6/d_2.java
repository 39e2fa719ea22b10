// Small stand-in for the obfuscated Kotlin reflection type l6.d_2 (KDeclarationContainer-like supertype of l6.c_2).
package l6;

public interface d_2 {}
