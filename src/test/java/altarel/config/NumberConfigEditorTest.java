/*
 * Checks that number editors update their config item only from text that parses as the item's
 * type, and that an accepted value leaves the typed text as it was.
 */
package altarel.config;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import altarel.util.DataType;

@RunWith(RobolectricTestRunner.class)
public class NumberConfigEditorTest {

    @Test
    public void textThatIsNotANumberIsRefusedAndANumberIsTaken() {
        ConfigItem<Integer> item = new ConfigItem<Integer>("retries", DataType.Integer, 3, 3);
        IntegerConfigEditor editor = new IntegerConfigEditor(LayoutInflater.from(RuntimeEnvironment.getApplication()), item);
        assertEquals("3", editor.editText.getText().toString());

        // One above Integer.MAX_VALUE does not fit an int, so the item keeps 3.
        editor.editText.setText("2147483648");
        assertEquals(Integer.valueOf(3), item.getCurrentValue());

        editor.editText.setText("-7");
        assertEquals(Integer.valueOf(-7), item.getCurrentValue());
        // -7 differs from the 3 the item was built with.
        assertEquals(false, item.isDefault());
    }

    @Test
    public void typedDecimalNumberIsLeftAsTyped() {
        ConfigItem<Double> item = new ConfigItem<Double>("ratio", DataType.Double, 0.5, 0.5);
        DoubleConfigEditor editor = new DoubleConfigEditor(LayoutInflater.from(RuntimeEnvironment.getApplication()), item);

        editor.editText.setText("7");
        assertEquals(Double.valueOf(7), item.getCurrentValue());
        // The value is stored as 7.0, yet the field still shows "7" instead of a reformatted
        // number.
        assertEquals("7", editor.editText.getText().toString());
    }
}
