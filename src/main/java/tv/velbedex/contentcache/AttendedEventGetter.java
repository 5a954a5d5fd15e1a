/*
 * Pages through the user's followed upcoming channels with PLListManager.listFollowedUpcoming and
 * records each event marked as attended through AttendingController. The attended table is cleared
 * once, just before the first successful page is written, so a failed first request leaves the old
 * rows in place. The loop ends on a failed request, on interruption, or once the pages requested
 * so far cover the total the server reports.
 */
package tv.velbedex.contentcache;

import java.util.List;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.PagedGatewayResult;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.library.player.data.searchparams.FollowedUpcomingListParameters;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.utils.Either;

public class AttendedEventGetter implements Runnable
{
    /**
     * Items requested per page; it is also the step used in the stop test.
     */
    private static final int ATTENDED_EVENTS_PAGESIZE = 100;
    
    private final String sessionId;
    private final String username;
    
    public AttendedEventGetter(final String sessionId, final String username)
    {
        this.sessionId = sessionId;
        this.username = username;
    }
    
    @Override
    public void run()
    {
        UpcomingChannel upcomingChannel;
        FollowedUpcomingListParameters fulp = new FollowedUpcomingListParameters();
        fulp.pageSize = ATTENDED_EVENTS_PAGESIZE;
        fulp.pageIndex = 0;
        // Total item count reported by the server. It stays zero until a page succeeds, and that
        // zero is what triggers the one-time clear.
        int allatt = 0;
        Thread thr = Thread.currentThread();
        while(!Thread.interrupted()) {
            // Page indexes start at 1 because the counter is incremented from 0 before the first
            // request.
            fulp.pageIndex = fulp.pageIndex + 1;
            Either<GatewayException, PagedGatewayResult<Channel>> chl = PLListManager.listFollowedUpcoming(
                    fulp, sessionId, username);
            if (chl.isSuccess()) {
                if (allatt == 0)
                    AttendingController.clearAttended();
                allatt = chl.getSuccess().getTotalItems();
                List<Channel> lChannel = chl.getSuccess().getItems();
                if (lChannel != null)
                {
                    for (Channel c : lChannel) {
                        if (!thr.isInterrupted()) {
                            // The cast throws ClassCastException if this listing ever returns an
                            // item that is not an UpcomingChannel.
                            upcomingChannel = (UpcomingChannel)c;                    
                            // Only attended events are written, so events that are not attended
                            // simply have no row in the freshly cleared table.
                            if (upcomingChannel.isEventAttended()) {                                
                            	AttendingController.setEventAttended(upcomingChannel.getId(), true);
                            }
                        } else {
                            break;
                        }                        
                    }
                }
            } else {
                break;
            }
            // Example: 250 items with page size 100 stops after page 3 (300 >= 250).
            if (allatt <= fulp.pageSize * fulp.pageIndex)
                break;
        }        
    }      
}
