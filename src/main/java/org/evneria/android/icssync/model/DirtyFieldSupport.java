package org.evneria.android.icssync.model;

/**
 * Interface which provides dirty flag support to model objects.
 * 
 */
public interface DirtyFieldSupport {
	/**
	 * Marks field {@code field} as dirty within this object.
	 * 
	 * @param field
	 *            The field name, as the name of the setter method without the
	 *            '<i>set</i>'.
	 * @throws IllegalArgumentException
	 *             {@code field} is <code>null</code>
	 */
	void markDirty(String field);

	/**
	 * Returns, whether this object has marked the field as dirty, using
	 * {@link #markDirty(String)}.
	 * <p>
	 * <i>Do not</i> change dirty state as part of calling this method.
	 * 
	 * @param field
	 *            The field name, as the name of the setter method without the
	 *            '<i>set</i>'.
	 * @return Whether this object has marked the field as dirty.
	 */
	boolean isDirty(String field);

	/**
	 * Marks field {@code field} as non-dirty within this object, when it has
	 * been marked using {@link #markDirty(String)}.
	 * <p>
	 * <i>Do</i> use this method, whenever the dirty state changes <i>back</i>
	 * to non-dirty.
	 * <p>
	 * <i>Do not</i> call this method, as long as the dirty state does not change
	 * back to non-dirty.
	 * 
	 * @param field
	 *            The field name, as the name of the setter method without the
	 *            '<i>set</i>'.
	 * @throws IllegalArgumentException
	 *             {@code field} is <code>null</code>
	 */
	void unmarkDirty(String field);

	/**
	 * Unmarks all fields which are marked as dirty.
	 *
	 * @see #unmarkDirty(String)
	 */
	void unmarkDirtyAll();
}
