package marketlist;

import java.util.ArrayList;

import kr.co.dratavik.app.market.model.Market;

/**
 * The market posts a list screen shows, filled page by page by MarketListTask.
 */
public class MarketList extends ArrayList<Market> {
}
