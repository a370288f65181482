/*
 * Collects key/value pairs in a flat array, with the key at slot 2i and the value at 2i+1, and
 * turns them into a RegularMap, optionally reordered by value with a comparator. Only the kind-4
 * constructors create that array, so put and build need one of them. The other constructors reuse
 * the same fields for unrelated settings such as a Context, a HashMap or a string id.
 */
package unnamed;

import android.content.Context;

import com.nmedia.sftv.R;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import noxid.fox.sckit.VMPPBridge;

public final class MapBuilder implements CallbackWrapper
{
	public int size;
	public boolean sorted;
	public Object comparator;
	public Object table;
	public Object error;

	public MapBuilder() {
	}

	/**
	 * Kind 4 makes room for four pairs (eight slots); any other kind leaves every field empty.
	 */
	public MapBuilder(final int kind) {
		if (kind != 4) {
			this.size = 0;
			this.sorted = false;
			this.comparator = null;
			this.table = null;
			this.error = null;
			return;
		}
		// same state as MapBuilder(4, 4)
		this.table = new Object[4 << 1];
		this.size = 0;
		this.sorted = false;
	}

	/**
	 * Kind 4 makes room for size pairs, so 10 gives a 20-slot array; any other kind stores size as
	 * is and sets error to DefaultValues.INITIAL.
	 */
	public MapBuilder(final int size, final int kind) {
		if (kind != 4) {
			this.error = DefaultValues.INITIAL;
			this.size = size;
			return;
		}
		this.table = new Object[size << 1];
		this.size = 0;
		this.sorted = false;
	}

	public MapBuilder(final Context context, final int kind) {
		switch (kind) {
			default: {
				this.comparator = context;
				this.size = 0;
				this.sorted = false;
				this.table = null;
				this.error = null;
				return;
			}
			case 2: {
				this.comparator = ((context != null) ? context.getApplicationContext() : null);
				this.size = 2000;
				this.error = ClockProvider.DEFAULT;
				this.sorted = true;
				this.table = new HashMap(8);
				((Map)this.table).put(0, 1000000L);
				((Map)this.table).put(2, -9223372036854775807L);
				((Map)this.table).put(3, -9223372036854775807L);
				((Map)this.table).put(4, -9223372036854775807L);
				((Map)this.table).put(5, -9223372036854775807L);
				((Map)this.table).put(10, -9223372036854775807L);
				((Map)this.table).put(9, -9223372036854775807L);
				((Map)this.table).put(7, -9223372036854775807L);
				return;
			}
			case 3: {
				this.comparator = context;
				this.table = new NotificationIdProvider(24);
				this.error = "default_channel_id";
				this.size = R.string.default_notification_channel_name;
				return;
			}
		}
	}

	@Override
	public final WrappedCallbacks wrap(final ConnectionCallbacks connectionCallbacks) {
		return (WrappedCallbacks)VMPPBridge.invoke(1740, new Object[] { this, connectionCallbacks });
	}

	public final RegularMap build() {
		// A recorded duplicate-key error is thrown before any work. error is read again after
		// RegularMap.create, which receives this builder.
		final DuplicateKeyError duplicateKey = (DuplicateKeyError)this.error;
		if (duplicateKey != null) {
			throw duplicateKey.toException();
		}
		final int size = this.size;
		final Comparator comparator = (Comparator)this.comparator;
		Object[] table;
		if (comparator == null) {
			table = (Object[])this.table;
		}
		else {
			// sorted is set after every build. When it is set, the pairs are first copied into a
			// new array of exactly size*2 slots, so reordering does not rearrange the array an
			// earlier build handed to create.
			if (this.sorted) {
				this.table = Arrays.copyOf((Object[])this.table, size << 1);
			}
			final Object[] array = (Object[])this.table;
			final Map.Entry[] array2 = new Map.Entry[size];
			for (int i = 0; i < size; ++i) {
				final int n = i << 1;
				final Object key = array[n];
				// Each key and value in the first size pairs must be non-null; with size 3, slots
				// 0 to 5 are checked.
				Objects.requireNonNull(key);
				final Object key2 = array[n + 1];
				Objects.requireNonNull(key2);
				array2[i] = new AbstractMap.SimpleImmutableEntry(key, key2);
			}
			OrderingBase ordering;
			if (comparator instanceof OrderingBase) {
				ordering = (OrderingBase)comparator;
			}
			else {
				ordering = new ComparatorOrdering(comparator);
			}
			// Arrays.sort on objects is stable, so pairs with equal values keep their insertion
			// order.
			final EntryMapper valueMapper = EntryMappers.VALUE;
			// sort the entries by value
			Arrays.sort(array2, 0, size, new MappedOrdering(valueMapper, ordering));
			// Writes the sorted pairs back into the same array that create then receives.
			for (int j = 0; j < size; ++j) {
				final int n2 = j * 2;
				array[n2] = array2[j].getKey();
				array[n2 + 1] = array2[j].getValue();
			}
			table = (Object[])this.table;
		}
		this.sorted = true;
		final RegularMap map = RegularMap.create(size, table, this);
		final DuplicateKeyError duplicateKey2 = (DuplicateKeyError)this.error;
		if (duplicateKey2 != null) {
			throw duplicateKey2.toException();
		}
		return map;
	}

	public final void put(final Object o, final Object o2) {
		// Two slots per pair: with 4 pairs in an 8-slot table, a fifth pair needs 10 slots, so the
		// table grows. sorted is cleared because the new array is not shared with any built map.
		final int required = (this.size + 1) << 1;
		final Object[] current = (Object[])this.table;
		if (required > current.length) {
			this.table = Arrays.copyOf(current, ArraySizes.grow(current.length, required));
			this.sorted = false;
		}
		// The null check comes after any growth, so a rejected pair can leave a larger table while
		// size stays the same.
		EntryChecks.checkEntryNotNull(o, o2);
		final Object[] table = (Object[])this.table;
		final int size = this.size;
		final int n = size << 1;
		table[n] = o;
		table[n + 1] = o2;
		this.size = size + 1;
	}

	public final void putAll(final Collection collection) {
		// Grows once for all incoming entries, so the puts below do not regrow one by one; 2 pairs
		// plus 3 entries needs 10 slots. Every element must be a Map.Entry.
		if (collection instanceof Collection) {
			final int size = this.size;
			final int required = (collection.size() + size) << 1;
			final Object[] current = (Object[])this.table;
			if (required > current.length) {
				this.table = Arrays.copyOf(current, ArraySizes.grow(current.length, required));
				this.sorted = false;
			}
		}
		for (final Map.Entry entry : (Collection<Map.Entry>)collection) {
			this.put(entry.getKey(), entry.getValue());
		}
	}
}
