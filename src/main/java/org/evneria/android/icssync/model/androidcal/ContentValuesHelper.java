package org.evneria.android.icssync.model.androidcal;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.evneria.android.icssync.model.DirtyFieldSupport;

/**
 * Helper class to extract fields from a java-bean into
 * an {@link ContentValues} object. The column names are taken from the static fields
 * of the nested 'FieldName' classes of the object's class and its super-classes.
 *
 */
public class ContentValuesHelper {

	/**
	 * Column names starting with this prefix are skipped both when building ContentValues and when
	 * reading a cursor.
	 */
	public static final String EXCLUDED_FIELD_PREFIX = "__";

	private final DirtyFieldSupport object;
	private final List<Class<?>> fieldNameInterfaces = new LinkedList<Class<?>>();


	public ContentValuesHelper(DirtyFieldSupport object) {
		if(object == null)
			throw new IllegalArgumentException("object == null");
		this.object = object;

		// Collects the nested FieldName class of the object's class and of each superclass, most
		// specific first. Classes without one are skipped. All lookups go through the object's own
		// class loader.
		Class<?> classCursor = object.getClass();
		while (classCursor != null) // the ValuesFieldName-classes are tied to the class they are defined in!
		{
			// Nested classes are loaded under their binary name with '$'. For example, a class Foo
			// gives "Foo$FieldName".
			String classNameFieldNamed = classCursor.getName() + "$" + "FieldName";
			Class<?> fieldNameInterface;
			try {
				fieldNameInterface = object.getClass().getClassLoader().loadClass(classNameFieldNamed);
			} catch (ClassNotFoundException e1) {
				fieldNameInterface = null;
			}
			if (fieldNameInterface != null)
				fieldNameInterfaces.add(fieldNameInterface);

			classCursor = classCursor.getSuperclass();
		}
	}

	/**
	 * Returns the ContentValues for the associated object, reflects over its fields
	 * and uses the 'fieldName'-interface.
	 * @param writeMarked - If 'true' it only returns the ones marked dirty (see {@link DirtyFieldSupport#isDirty(String)}),
	 * if 'false' all fields for which there is an entry in the 'fieldName'-interface.
	 * @return
	 */
	public ContentValues getContentValues(boolean writeMarked)
	{
		ContentValues contentValues = new ContentValues();
		try {
			
			String fieldNameDirectly = null;
			for (Class<?> fieldNameInterface : fieldNameInterfaces) 
			{
				// Iterate over the field name interfaces, as there may be multiple defined if this class extends another.
				Field[] fields = fieldNameInterface.getFields();
				for (Field fieldName : fields)
				{
					// Each public static field of a FieldName class holds a column name. The
					// field's Java name must match a field of the object, or an
					// IllegalStateException follows.
					fieldNameDirectly = (String) fieldName.get(null);
					if (fieldNameDirectly.startsWith(EXCLUDED_FIELD_PREFIX))
						continue;

					// Get the value for the column.
					String columnName = fieldNameDirectly;
					Field field = getDeclaredField(object.getClass(), fieldName.getName());
					if (null == field)
						throw new IllegalStateException("The field \"" + fieldName.getName() + "\" does not exist in class \"" + object.getClass() + "\" or any of its super-classes!");
					field.setAccessible(true);
					Object fieldValue = field.get(object);

					// With writeMarked set, only dirty columns are emitted, so an update leaves
					// other columns unchanged.
					if (!writeMarked || object.isDirty(columnName))
					{
						// Booleans are stored as 1 or 0, and Dates as epoch milliseconds, with
						// null kept as null. For example, true becomes 1.
						if (Boolean.class.isAssignableFrom(field.getType()) || boolean.class.isAssignableFrom(field.getType()))
							contentValues.put(columnName, fieldValue == null ? null : ((Boolean)fieldValue).booleanValue() ? 1 : 0);
						else if (Date.class.isAssignableFrom(field.getType()))
							contentValues.put(columnName, fieldValue == null ? null : Long.valueOf(((Date)fieldValue).getTime()));
						else if (Integer.class.isAssignableFrom(field.getType()) || int.class.isAssignableFrom(field.getType()))
							contentValues.put(columnName, ((Integer)fieldValue));
						else if (Long.class.isAssignableFrom(field.getType()) || long.class.isAssignableFrom(field.getType()))
							contentValues.put(columnName, ((Long)fieldValue));
						else if (String.class.isAssignableFrom(field.getType()))
							contentValues.put(columnName, (String)fieldValue);
						else
							throw new IllegalStateException("Unknown data type: " + field.getType());
					}
				}
			}
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		return contentValues;
	}



	/**
	 * Sets the persistent fields of the object to the corresponding values of the given cursor.
	 * @param cursor
	 */
	public void readFromCursor(Cursor cursor) {
		try 		{
			String fieldNameDirectly = null;

			for (Class<?> fieldNameInterface : fieldNameInterfaces) 
			{
				// Iterate over the field name interfaces, as there may be multiple defined if this class extends another.
				Field[] viaFieldNameDirectlyDefinedFields = fieldNameInterface.getFields();
				for (Field fieldName : viaFieldNameDirectlyDefinedFields)
				{
					fieldNameDirectly = (String) fieldName.get(null);
					if (fieldNameDirectly.startsWith(EXCLUDED_FIELD_PREFIX))
						continue;
					Field field = getDeclaredField(object.getClass(), fieldName.getName());
					if (null == field)
						throw new IllegalStateException("The field \"" + fieldName.getName() + "\" does not exist in class \"" + object.getClass() + "\" or any of its super-classes!");
					field.setAccessible(true);
	
					// A column missing from the cursor, for example due to a narrowed projection,
					// leaves the field unchanged.
					int columnIndex = cursor.getColumnIndex(fieldNameDirectly);
					if(columnIndex >= 0)	{
						setFieldValue(field, cursor, columnIndex);
					}
				}
				}
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts by the field's declared type, the reverse of getContentValues: any nonzero int
	 * becomes true and a long becomes a Date.
	 */
	private void setFieldValue(Field field, Cursor cursor, int colIndex) throws IllegalAccessException
	{
		Object value;

		if (Boolean.class.isAssignableFrom(field.getType()) || boolean.class.isAssignableFrom(field.getType())) {
			Integer tmpInt = cursor.isNull(colIndex) ? null : cursor.getInt(colIndex);
			value = tmpInt == null ? null : tmpInt == 0 ? Boolean.FALSE : Boolean.TRUE;
		}
		else if (Date.class.isAssignableFrom(field.getType())) {
			Long dateLong = cursor.isNull(colIndex) ? null : cursor.getLong(colIndex);
			value = dateLong == null ? null : new Date(dateLong);
		}
		else if (Integer.class.isAssignableFrom(field.getType()) || int.class.isAssignableFrom(field.getType()))
			value = cursor.getInt(colIndex);
		else if (Long.class.isAssignableFrom(field.getType()) || long.class.isAssignableFrom(field.getType()))
			value = cursor.getLong(colIndex);
		else if (String.class.isAssignableFrom(field.getType()))
			value = cursor.getString(colIndex);
		else
			throw new IllegalStateException("Unknown data type: " + field.getType());

		// A null value cannot be set on a primitive field, so false or 0 is set instead.
		if (value == null && field.getType().isPrimitive()) {
			// Primitive types can't be null
			if (field.getType() == boolean.class)
				field.set(object, false);
			else if (
					field.getType() == int.class
					|| field.getType() == long.class
					|| field.getType() == byte.class
					|| field.getType() == short.class)
				field.set(object, 0);
			else
				throw new IllegalStateException("Unknown primitive type: " + field.getType());
		} else {
			field.set(object, value);
		}
	}

	/**
	 * Searches clazz and then each superclass, returning the first declared field with this name,
	 * or null once the hierarchy is exhausted.
	 */
	private Field getDeclaredField(Class<?> clazz, String fieldName)
	{
		Field field = null;
		boolean done = true;
		do
		{
			try {
				field = clazz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				field = null;
			}
			if (null == field)
			{
				if (clazz.getSuperclass() != null)
				{
					clazz = clazz.getSuperclass();
					done = false;
				}
				else
					done = true;
			}
			else
				done = true;
		} while (! done);

		return field;
	}

}
