/*
 * Pages through the user's followed broadcast channels with PLListManager.listFollowedBroadcast
 * and marks each returned channel as joined through JoiningController. The joined table is cleared
 * once, just before the first successful page is written, so a failed first request keeps the
 * previous rows. The loop stops on a failed request, on interruption, or once the pages fetched
 * reach the reported total.
 */
package tv.velbedex.contentcache;

import java.util.List;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.PagedGatewayResult;
import tv.velbedex.library.player.data.searchparams.FollowedBroadcastListParameters;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.utils.Either;

public class JoinedChannelGetter implements Runnable
{
    /**
     * Items requested per page; it is also the step used in the stop test.
     */
    private static final int JOINED_CHANNELS_PAGESIZE = 100;

    private final String sessionId;
    private final String username;
    
    public JoinedChannelGetter(final String sessionId, final String username)
    {
        this.sessionId = sessionId;
        this.username = username;
    }
    
    @Override
    public void run()
    {
        FollowedBroadcastListParameters fblp = new FollowedBroadcastListParameters();
        fblp.pageSize = JOINED_CHANNELS_PAGESIZE;
        fblp.pageIndex = 0;
        // Total reported by the server, zero until a page succeeds; that zero gates the one-time
        // clear.
        int alljoined = 0;
        Thread thr = Thread.currentThread();
        while(!Thread.interrupted()) {
            // Pages are numbered from 1, because the index is incremented from 0 before the first
            // request.
            fblp.pageIndex = fblp.pageIndex + 1;
            Either<GatewayException, PagedGatewayResult<Channel>> chl = PLListManager.listFollowedBroadcast(
                    fblp, sessionId, username);

            if(chl.isSuccess()){
                if(alljoined==0)JoiningController.clearJoined();
                alljoined = chl.getSuccess().getTotalItems();
                List<Channel> lChannel = chl.getSuccess().getItems();
                if(lChannel != null)
                {
                    for (Channel c : lChannel) {
                        if(!thr.isInterrupted()){
                            // Every returned channel is stored as joined, with no per-item flag
                            // check, because the list holds only followed channels.
                            JoiningController.setChannelJoined(c.getChannelId(), true);
                        }else break;
                    }
                }
            } else break;
            // Example: 150 items with page size 100 stops after page 2.
            if (alljoined <= fblp.pageSize * fblp.pageIndex)
                break;
        }
    }
}
