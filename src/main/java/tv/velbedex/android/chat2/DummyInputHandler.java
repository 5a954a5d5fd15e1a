package tv.velbedex.android.chat2;

/**
 * Input handler that ignores every call; stands in while no fragment is attached.
 */
class DummyInputHandler implements ChatInputUIController.ChatInputHanlder {

    @Override
    public void setUIState(ChatInputUIController.UIState uiState) {
    }

    @Override
    public void enableUserDetails() {
    }

    @Override
    public void disableUserDetails() {
    }

    @Override
    public void setError(int resourceId) {
    }

    @Override
    public void setError(String message) {
    }
}
