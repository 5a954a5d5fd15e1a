/*
 * Provides copy-on-write edits and lookups on Gson JSON trees, addressed by paths made of
 * ObjectKey, ArrayIndex and AllArrayIndices elements. get walks a path read-only and yields absent
 * on any mismatch. transform deep-copies the input, rebuilds each container along the path and
 * applies a function to the node at its end. set and rename are built on transform: they split off
 * the last path element and pass a transformer that edits the parent container, and set then reads
 * a flag on its transformer to learn whether the write happened. The remaining helpers build or
 * reshape single objects without recursion.
 */
package tv.velbedex.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import quince.Function;
import quince.Lists;
import quince.Objects;
import quince.Optional;
import quince.Preconditions;
import quince.UnmodifiableList;
import quince.UnmodifiableMap;

public class Json {

	public static ObjectKey objectKey(String key) {
		return new ObjectKey(key);
	}

	public static ArrayIndex arrayIndex(int index) {
		return new ArrayIndex(index);
	}

	public static AllArrayIndices allArrayIndices() {
		return AllArrayIndices.INSTANCE;
	}

	public static List<PathElement> path(PathElement... pathElements) {
		return UnmodifiableList.copyOf(pathElements);
	}

	/**
	 * Resolves the path one element at a time, recursing on the rest of the list. A key missing
	 * from an object, an index at or past the array's end, or an element that does not fit the
	 * node's kind yields absent; this includes AllArrayIndices, which get never matches. An empty
	 * path returns the node itself. Example: on {"a":[10,20]}, path a, 1 gives 20 and path a, 2
	 * gives absent.
	 */
	public static Optional<JsonElement> get(JsonElement json,
			List<PathElement> path) {
		Optional<JsonElement> result;
		if (path.isEmpty()) {
			result = Optional.of(json);
		} else {
			PathElement pathElement = path.get(0);

			if (pathElement instanceof ObjectKey && json instanceof JsonObject) {
				JsonObject jsonObject = json.getAsJsonObject();
				String key = ((ObjectKey) pathElement).key;
				if (jsonObject.has(key)) {
					JsonElement resolvedChild = jsonObject.get(key);
					result = get(resolvedChild, path.subList(1, path.size()));
				} else {
					result = Optional.absent();
				}
			} else if (pathElement instanceof ArrayIndex && json instanceof JsonArray) {
				JsonArray jsonArray = json.getAsJsonArray();
				int idx = ((ArrayIndex) pathElement).n;
				// Only the upper bound is checked because ArrayIndex rejects negative indices when
				// it is constructed.
				if (idx < jsonArray.size()) {
					JsonElement itemAt = jsonArray.get(idx);
					result = get(itemAt, path.subList(1, path.size()));
				} else {
					result = Optional.absent();
				}
			} else {
				result = Optional.absent();
			}
		}
		return result;
	}

	/**
	 * Works on a deep copy, so the caller's tree is left untouched and nodes off the path come
	 * back as copies, not the caller's instances. When the path does not match the tree, the copy
	 * is returned unchanged and the transformer never runs.
	 */
	public static JsonElement transform(JsonElement json,
			List<? extends PathElement>              path,
			Function<? super JsonElement, ? extends JsonElement> transformer) {
		return transformWithoutCopy(cloneJson(json), path, transformer);
	}

	/**
	 * Recursion goes back through the public transform for each child on the path, so each child
	 * subtree is copied again before it is descended into.
	 */
	private static JsonElement transformWithoutCopy(final JsonElement json,
			final List<? extends PathElement> path,
			final Function<? super JsonElement, ? extends JsonElement> transformer) {
		JsonElement result;
		if (path.isEmpty()) {
			result = transformer.apply(json);
		} else {
			PathElement currentElement = path.get(0);
			List<? extends PathElement> remainingPath = path.subList(1,
					path.size());
			if (currentElement instanceof ObjectPathElement
					&& json instanceof JsonObject) {
				JsonObject original = json.getAsJsonObject();

				result = transformJsonObject(original, transformer,
						(ObjectPathElement) currentElement, remainingPath);
			} else if (currentElement instanceof ArrayPathElement
					&& json instanceof JsonArray) {
				JsonArray original = json.getAsJsonArray();
				result = transformJsonArray(original, transformer,
						(ArrayPathElement) currentElement, remainingPath);
			} else {
				// A kind mismatch, such as an ObjectKey on an array or any element on a primitive,
				// stops the descent and keeps this node as it is.
				result = json;
			}
		}
		return result;
	}

	private static JsonArray transformJsonArray(JsonArray original,
			Function<? super JsonElement, ? extends JsonElement> transformer,
			ArrayPathElement currentPathElement,
			List<? extends PathElement> remainingPath) {
		// Items are copied into a list and a fresh JsonArray is built from it, so the input array
		// is not modified.
		List<JsonElement> transformedItems = Lists.newArrayList(original);

		if (currentPathElement instanceof ArrayIndex) {
			int idx = ((ArrayIndex) currentPathElement).n;
			// An index at or past the end is ignored without error, leaving the array as it was.
			if (idx < transformedItems.size()) {
				transformedItems.set(idx, transform(transformedItems.get(idx),
						remainingPath, transformer));
			}
		} else if (currentPathElement instanceof AllArrayIndices) {
			// AllArrayIndices applies the remaining path to every item; on an empty array nothing
			// runs.
			for (int i = 0; i < transformedItems.size(); i++) {
				transformedItems.set(i, transform(transformedItems.get(i),
						remainingPath, transformer));
			}
		} else {
			throw new UnsupportedOperationException();
		}

		JsonArray newArray = new JsonArray();
		for (JsonElement jsonElement : transformedItems) {
			newArray.add(jsonElement);
		}
		return newArray;
	}

	private static JsonObject transformJsonObject(JsonObject original,
			Function<? super JsonElement, ? extends JsonElement> transformer,
			ObjectPathElement     currentPathElement,
			final List<? extends PathElement> remainingPath) {
		// Entries are copied in their original order and only the one matching the key descends
		// further. If no entry matches, the result equals the input and the transformer is not
		// called.
		JsonObject transformedObject = new JsonObject();
		final String key;
		if (currentPathElement instanceof ObjectKey) {
			key = ((ObjectKey) currentPathElement).key;
		} else {
			throw new UnsupportedOperationException();
		}
		for (Map.Entry<String, JsonElement> entry : original.entrySet()) {
			final JsonElement finalValue;
			if (Objects.equal(entry.getKey(), key)) {
				finalValue = transform(entry.getValue(), remainingPath,
						transformer);
			} else {
				finalValue = entry.getValue();
			}

			transformedObject.add(entry.getKey(), finalValue);
		}
		return transformedObject;
	}

	/**
	 * The unchecked cast holds because the recursive transformer returns the same kind it
	 * receives: arrays and objects are rebuilt, primitives are recreated with the same boolean,
	 * number or string, and JsonNull is returned as is.
	 */
	public static <T extends JsonElement> T cloneJson(T json) {
		// An empty path applies the recursive transformer to the root, rebuilding every nested node
		return (T) transformWithoutCopy(json, UnmodifiableList.<PathElement>of(), new RecursiveJsonTransformer() {});
	}

	public static JsonArray jsonArray(JsonElement... elements) {
		JsonArray jsonArray = new JsonArray();
		for (JsonElement e : elements) {
			jsonArray.add(e);
		}
		return jsonArray;
	}

	/**
	 * Builds a one-entry object by routing the pair through a map's entry set into the list-based
	 * overload.
	 */
	public static JsonObject jsonObject(String name,
			JsonElement value) {
		return jsonObject(Lists.newArrayList(UnmodifiableMap.of(name, value).entrySet()));
	}

	/**
	 * Entries are added in list order, and with Gson's add a repeated key keeps the last value.
	 */
	public static JsonObject jsonObject(List<Map.Entry<String, JsonElement>> entries) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : entries) {
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * The last path element names the slot to write, and the rest of the path locates its parent
	 * container. That parent must be an object for an ObjectKey or an array for an ArrayIndex.
	 * Example: set on {"a":[1]} with path a, 1 and value 2 gives {"a":[1,2]}, since index 1 equals
	 * the size and so appends. If the parent is never reached, or is a primitive or JsonNull, the
	 * flag stays false and the second check throws IllegalArgumentException.
	 */
	public static JsonElement set(final JsonElement json,
			List<PathElement> path,
			JsonElement value) {
		Preconditions.checkArgument(!path.isEmpty());
		List<PathElement> actualPath = path.subList(0, path.size() - 1);
		final PathElement key = path.get(path.size() - 1);

		final Function<JsonElement, JsonElement> transformer;
		SetterTransformer result = new SetterTransformer(key, value);
		transformer = result;

		JsonElement newJson = transform(json, actualPath, transformer);
		// With AllArrayIndices in the parent path, the setter runs once per item and this check
		// passes if it ran at least once, so an empty array makes it fail.
		Preconditions.checkArgument(result.set);
		return newJson;
	}

	/**
	 * Writes value under key into whichever container it is applied to and returns a new
	 * container. Each instance holds the state of one set call, whose set flag the caller reads
	 * afterwards.
	 */
	static class SetterTransformer extends JsonTransformer {
		private final PathElement key;
		private final JsonElement value;
		// True once the value has been written into a container
		boolean set;

		SetterTransformer(PathElement key,
				JsonElement value) {
			this.key = key;
			this.value = value;
		}

		@Override
		protected JsonElement transform(JsonArray original) {
			// An ObjectKey aimed at an array fails this check with IllegalArgumentException.
			Preconditions.checkArgument(key instanceof ArrayPathElement);
			List<JsonElement> newItems = Lists.newArrayList(original);

			if (key instanceof Json.ArrayIndex) {
				int idx = ((ArrayIndex) key).n;
				// An index equal to the size appends, a smaller one replaces, and a larger one
				// throws, so a write grows an array by at most one slot. Example: on [x, y], index
				// 2 appends, index 1 replaces y, and index 3 throws.
				if (idx == newItems.size()) {
					newItems.add(value);
				} else if (idx < newItems.size()) {
					newItems.set(idx, value);
				} else {
					throw new IllegalArgumentException();
				}
			} else {
				// AllArrayIndices as the final path element reaches this branch and throws.
				throw new UnsupportedOperationException();
			}

			JsonArray newArray = new JsonArray();
			for (JsonElement jsonElement : newItems) {
				newArray.add(jsonElement);
			}
			original = newArray;
			set = true;
			return original;
		}

		@Override
		protected JsonElement transform(JsonObject original) {
			Preconditions.checkArgument(key instanceof ObjectPathElement);
			JsonObject newObject = new JsonObject();
			if (key instanceof ObjectKey) {
				for (Map.Entry<String, JsonElement> entry : original.entrySet()) {
					newObject.add(entry.getKey(), entry.getValue());
				}
				// Added after the copied entries, so an existing key takes the new value and a
				// missing key is created.
				newObject.add(((ObjectKey) key).key, value);
			} else {
				throw new UnsupportedOperationException();
			}
			original = newObject;
			set = true;
			return original;
		}

	}

	/**
	 * Copies entries in order, putting newName in place of oldName; when newName already exists,
	 * the later entry wins. Example: renaming a to b in {"a":1,"b":2} yields {"b":2}. An absent
	 * oldName leaves a plain copy.
	 */
	public static JsonObject renameField(JsonObject object, String oldName, String newName) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String key = entry.getKey();
			result.add(Objects.equal(key, oldName) ? newName : key, entry.getValue());
		}
		return result;
	}

	/**
	 * Only replaces an existing field: when fieldName is absent, the result is an unchanged copy
	 * and newValue is dropped.
	 */
	public static JsonObject updateField(JsonObject object, String fieldName, JsonElement newValue) {
		JsonObject result = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String key = entry.getKey();
			result.add(key, Objects.equal(fieldName, key) ? newValue : entry.getValue());
		}
		return result;
	}

	public static JsonObject updateField(JsonObject object,
			String oldKey,
			String newKey,
			JsonElement newValue) {
		// Renames first so that the value lands under newKey. If neither oldKey nor newKey is
		// present, nothing changes.
		return updateField(renameField(object, oldKey, newKey), newKey, newValue);
	}

	/**
	 * Splits off the last path element as the field to rename and treats the rest as the path to
	 * its parent object. An empty path, or a last element other than ObjectKey, throws
	 * IllegalArgumentException.
	 */
	public static JsonElement rename(JsonElement json,
			List<PathElement> path,
			ObjectKey newName) {
		Preconditions.checkArgument(!path.isEmpty());
		List<PathElement> actualPath = path.subList(0, path.size() - 1);
		PathElement oldName = path.get(path.size() - 1);
		if (oldName instanceof ObjectKey) {
			return rename(json, actualPath, (ObjectKey) oldName, newName);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static JsonElement rename(JsonElement json,
			List<PathElement> path,
			final ObjectKey oldName,
			final ObjectKey newName) {
		// The transformer acts only on objects; if the path ends at an array, null or primitive,
		// that node passes through the default hooks with its value unchanged.
		return transform(json, path, new JsonTransformer() {
			@Override
			protected final JsonElement transform(JsonObject object) {
				return renameField(object, oldName.key, newName.key);
			}
		});
	}

	/**
	 * Moves the listed fields into a nested object stored under groupName, which is added after
	 * the remaining fields; the group is omitted when no field matches. Example:
	 * {"a":1,"b":2,"c":3} with fields a, b and name g gives {"c":3,"g":{"a":1,"b":2}}. An existing
	 * unlisted field named groupName is replaced by the group.
	 */
	public static JsonObject group(JsonObject object,
			String                 groupName,
			Set<String>                      fields) {
		JsonObject nested = new JsonObject();
		JsonObject group = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String key = entry.getKey();
			(fields.contains(key) ? group : nested).add(key, entry.getValue());
		}
		if (!group.entrySet().isEmpty()) {
			nested.add(groupName, group);
		}
		return nested;
	}

	/**
	 * Reverses group by dropping the groupName entry and appending the listed group fields after
	 * the others. Ungrouping the example above therefore gives {"c":3,"a":1,"b":2}, without the
	 * original order. Group fields not in the set are discarded. When groupName is absent, Gson
	 * returns null and the input object itself is returned.
	 */
	public static JsonObject ungroup(JsonObject original,
			String       groupName,
			Set<String> fields) {
		JsonObject group = original.getAsJsonObject(groupName);
		if (group != null) {
			JsonObject restored = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : original.entrySet()) {
				String key = entry.getKey();
				if (!key.equals(groupName)) {
					restored.add(key, entry.getValue());
				}
			}

			for (Map.Entry<String, JsonElement> entry : group.entrySet()) {
				String key = entry.getKey();
				if (fields.contains(key)) {
					restored.add(key, entry.getValue());
				}
			}

			original = restored;
		}
		return original;
	}

	/**
	 * Path element selecting an object member by name; equality and hashing use only the key
	 * string, so separate instances with equal keys compare equal.
	 */
	public static final class ObjectKey implements ObjectPathElement {
		public final String key;

		public ObjectKey(String key) {
			this.key = key;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ObjectKey objectKey = (ObjectKey) o;

			if (!key.equals(objectKey.key)) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			return key.hashCode();
		}

		@Override
		public final String toString() {
			return "ObjectKey{" +
					"key='" + key + '\'' +
					'}';
		}
	}

	/**
	 * Path element selecting one array position; the constructor rejects negative values, and
	 * equality and the hash code use the index alone.
	 */
	public static final class ArrayIndex implements ArrayPathElement {
		public final int n;

		public ArrayIndex(int n) {
			Preconditions.checkArgument(n >= 0);
			this.n = n;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ArrayIndex that = (ArrayIndex) o;

			if (n != that.n) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			return n;
		}

		@Override
		public final String toString() {
			return "ArrayIndex{" +
					"n=" + n +
					'}';
		}
	}

	/**
	 * Marker for path elements; the two sub-interfaces decide whether transform treats an element
	 * as addressing an object or an array.
	 */
	public interface PathElement {
	}

	public interface ArrayPathElement extends PathElement {
	}

	public interface ObjectPathElement extends PathElement {
	}

	/**
	 * Wildcard that makes transform descend into every item of an array. get treats it as a
	 * mismatch and set rejects it as the last element, and the private constructor keeps INSTANCE
	 * the only value.
	 */
	public static final class AllArrayIndices implements ArrayPathElement {
		public static final AllArrayIndices INSTANCE = new AllArrayIndices();

		private AllArrayIndices() {
		}
	}

}
