/*
 * Supplies channel search results page by page by querying a shared ListManager with the stored
 * SearchParameters, along with an optional session id and user name.
 */
package tv.velbedex.list.provider;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.list.Category;
import tv.velbedex.list.IListManager;
import tv.velbedex.list.ListManager;
import tv.velbedex.list.PagedGatewayResult;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.utils.Result;

public class ChannelProvider extends PagedGatewayProvider<GatewayException, Channel> implements Serializable {
    /**
     * Results requested per page, passed to the base class and copied into the search parameters.
     */
    private static final int DOWNLOAD_PAGE_SIZE = 80;
    private static final Logger logger = LoggerFactory.getLogger(ChannelProvider.class);
    /**
     * Static, so one instance serves every ChannelProvider.
     */
    private static final IListManager listManager = new ListManager();

    private String sessionId;
    private String userName;
    public SearchParameters<?> searchParams;

    public ChannelProvider(SearchParameters<?> searchParams) {
        this(searchParams, null, null);
    }

    public ChannelProvider(SearchParameters<?> searchParams, String sessionId, String userName) {
        super(DOWNLOAD_PAGE_SIZE);
        this.searchParams = searchParams;
        // Keeps the gateway's page size equal to the pageSize the base class uses for its
        // end-of-list check.
        this.searchParams.pageSize = pageSize;
        
        setSessionData(sessionId, userName);
    }

    public void setSessionData(String sessionId, String userName) {
        this.sessionId = sessionId;
        this.userName = userName;
    }

    @Override
    protected Result<GatewayException, PagedGatewayResult<Channel>> getPage(int pageNr) {
        // The page number comes from PagedGatewayProvider and starts at 1; it is written into the
        // shared parameters before each search.
        searchParams.pageIndex = pageNr;
        return listManager.search(searchParams, sessionId, userName);
    }
    
    public SearchParameters<?> getSearchParameters(){
        return searchParams;
    }
    
    public Category getCategory(){
        return Category.valueOf(searchParams.category);
    }
    
    /**
     * The change is applied at once, so a reset of the list that follows searches with it.
     */
    public void setCategory(final Category category){
        searchParams.category = category;
    }
}
