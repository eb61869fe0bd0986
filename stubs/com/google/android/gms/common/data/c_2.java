/* Stand-in for the play-services data interface that a_2 extends; it has no members. */
package com.google.android.gms.common.data;

public interface c_2
{
}
