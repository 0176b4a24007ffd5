/*
 * Declares an empty abstract class in this package, with no members.
 */
package com.cocos.game.tools;

public abstract class a_2 {}
