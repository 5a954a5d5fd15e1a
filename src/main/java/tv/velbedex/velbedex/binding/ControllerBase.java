package tv.velbedex.velbedex.binding;

import java.util.List;

import tv.velbedex.binding.ListenerHandle;

/**
 * Defines the base of the binding controller classes
 */
public abstract class ControllerBase<T> {

	/**
	 * The underlying dataset
	 */
	protected T dataset;

	/**
	 * Binded data references. If the class has more than one dataset
	 * then you have to define the conjunction in the descendant class.
	 */
	protected List<ListenerHandle> bindedData;

	/**
	 * Set the dataset to bind to
	 * @param dataset The dataset
	 */
	public void setDataSet(T dataset) {
		this.dataset = dataset;
	}

	/**
	 * Get the dataset
	 * @return The dataset
	 */
	@SuppressWarnings("unused")
	public T getDataSet() {
		return dataset;
	}

	/**
	 * Bind to the data.
	 */
	@SuppressWarnings("unused")
	public void bind() {
		// Replaces the handle list without unsubscribing the previous handles. Call unbind()
		// before binding again.
		bindedData = getBindedData();
	}

	/**
	 * Unbind from the data
	 */
	public void unbind() {
		// Tolerates being called before bind() or twice. The list is cleared, so a repeated call
		// does nothing.
		if (bindedData != null) {
			for (ListenerHandle handle : bindedData)
				handle.unsubscribe();
		}
		bindedData = null;
	}

	/**
	 * Get binded data references
	 * @return Binded data references
	 */
	protected abstract List<ListenerHandle> getBindedData();

}
