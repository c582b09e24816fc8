/*
 * Empty class with no members or behaviour of its own.
 */
package com.privonia.app;

public final class PrivoNiaApp_ComponentTreeDeps {
}
