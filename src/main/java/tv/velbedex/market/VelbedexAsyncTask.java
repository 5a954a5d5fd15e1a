/*
 * An AsyncTask base that holds a replaceable VelbedexAsyncTaskHelper and detaches that helper from
 * its fragment when the task is cancelled.
 */
package tv.velbedex.market;

import android.os.AsyncTask;

public abstract class VelbedexAsyncTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {
    protected VelbedexAsyncTaskHelper helper;

    public VelbedexAsyncTask( final VelbedexAsyncTaskHelper helper ) {
        setHelper( helper );
    }

    public void setHelper( final VelbedexAsyncTaskHelper helper ) {
       this.helper = helper;
    }

    @Override protected void onCancelled() {
        super.onCancelled();

        VelbedexAsyncTaskHelper.disconnect( helper );
    }
}
