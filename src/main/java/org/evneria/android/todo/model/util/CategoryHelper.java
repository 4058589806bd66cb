/*
 * Declares an empty public class that has no members.
 */
package org.evneria.android.todo.model.util;

public class CategoryHelper
{
}
