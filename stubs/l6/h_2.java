// Small stand-in for the obfuscated Kotlin reflection type l6.h_2 (KProperty: a property is a callable, l6.b_2).
package l6;

public interface h_2 extends b_2 {}
