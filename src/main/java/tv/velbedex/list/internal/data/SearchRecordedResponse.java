/*
 * Wraps a public list of videos that stays null until set.
 */
package tv.velbedex.list.internal.data;

import java.util.List;

public class SearchRecordedResponse {
    public List<GwVideo> recordeds;
}
