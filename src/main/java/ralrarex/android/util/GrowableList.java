/*
 * A generic list backed by an array, with public fields: elements holds the entries, size counts
 * those in use, and capacity is the array length. When the array is full, add and insert grow it
 * by growStep (2 by default), so capacity goes 0, 2, 4 and so on. Removal shifts later entries
 * left, and lookups match by reference or by equals. clear drops the array entirely and returns to
 * capacity 0.
 */
package ralrarex.android.util;

public final class GrowableList<T> {

	public final T last() {
		return (T) this.elements[this.size - 1];
	}

	public final void removeAt(int index) {
		// There is no bounds check, so index must be in 0..size-1.
		this.elements[index] = null;
		for (int i = index + 1; i < this.size; i++) {
			this.elements[i - 1] = this.elements[i];
		}
		this.size--;
	}

	public final boolean contains(T element) {
		boolean found = false;
		for (int i = 0; i < this.size; i++) {
			// Identity is checked first, so a null argument matches a null entry. Otherwise equals
			// decides.
			if (this.elements[i] == element || (element != null && element.equals(this.elements[i]))) {
				found = true;
				break;
			}
		}
		return found;
	}

	public final int indexOf(T element) {
		int index = -1;
		for (int i = 0; i < this.size; i++) {
			if (this.elements[i] == element || (element != null && element.equals(this.elements[i]))) {
				index = i;
				break;
			}
		}
		return index;
	}

	public final void insert(T element, int index) {
		if ((this.size + 1) > this.capacity) {
			// Growth happens before shifting, so the shift loop can safely write at index size.
			// For example, size 2, capacity 2 and growStep 2 give a four-slot array.
			T[] newArray = (T[]) new Object[this.capacity + this.growStep];
			if (this.capacity > 0) {
				System.arraycopy(this.elements, 0, newArray, 0, this.capacity);
			}
			this.elements = newArray;
			this.capacity = this.elements.length;
		}
		// Entries are shifted from the end backwards so none is overwritten before it moves. index
		// must be in 0..size.
		for (int i = this.size - 1; i >= index; i--) {
			this.elements[i + 1] = this.elements[i];
		}
		this.elements[index] = element;
		this.size++;
	}

	public final void add(T element) {
		if ((this.size + 1) > this.capacity) {
			T[] newArray = (T[]) new Object[this.capacity + this.growStep];
			if (this.capacity > 0) {
				System.arraycopy(this.elements, 0, newArray, 0, this.capacity);
			}
			this.elements = newArray;
			this.capacity = this.elements.length;
		}
		this.elements[this.size] = element;
		this.size++;
	}

	public final boolean remove(T element) {
		int index = this.indexOf(element);
		if (index == -1) {
			return false;
		}
		this.removeAt(index);
		return true;
	}

	public final void clear() {
		if (this.elements != null) {
			for (int i = 0; i < this.elements.length; i++) {
				this.elements[i] = null;
			}
			this.elements = null;
		}
		this.size = 0;
		this.capacity = 0;
	}

	@Override
	public final String toString() {
		return super.toString() + ":size=" + this.capacity; //$NON-NLS-1$
	}

	// ========================================================================
	// public field
	// ========================================================================

	public Object[] elements;

	public int capacity;

	public int size;

	public int growStep = 2;

}
