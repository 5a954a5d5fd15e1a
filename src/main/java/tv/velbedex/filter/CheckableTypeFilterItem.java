package tv.velbedex.filter;

/**
 * One row of the TypeFilterDialog: a type filter with its checked and enabled state.
 */
public class CheckableTypeFilterItem {

    public final TypeFilter typeFilter;
    private boolean checked;
    private boolean enabled;

    public CheckableTypeFilterItem(TypeFilter typeFilter, boolean checked, boolean enabled) {
        this.typeFilter = typeFilter;
        this.checked = checked;
        this.enabled = enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
