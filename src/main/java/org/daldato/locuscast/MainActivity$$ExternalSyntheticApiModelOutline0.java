/*
 * Declares an empty final class in this package, with no members.
 */
package org.daldato.locuscast;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
