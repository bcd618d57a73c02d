package by.mitavel.exmo.data;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class TradeGroup extends ExpandableGroup<Candle>
{
	double averagePrice;
	long endTime;
	double scale = 0.0;
	long startTime;
	double totalValue;
	double totalVolume;

	/**
	 * An empty list throws at trades.get(0). A zero total makes averagePrice NaN or Infinity.
	 */
	public TradeGroup(String timestamp, long time, List<Candle> trades)
	{
		super(timestamp, trades);
		for (Candle trade : trades)
		{
			totalVolume += trade.getHigh();
			totalValue += trade.getLow();
		}
		// For two candles with high 2 and 3 and low 10 and 20, the totals are 5 and 30, giving an
		// average of 6.
		averagePrice = totalValue / totalVolume;
		startTime = trades.get(0).getTime();
		endTime = time;
	}

	public double getAveragePrice()
	{
		return averagePrice;
	}

	public void setScale(double scale)
	{
		this.scale = scale;
	}

	public double getTotalVolume()
	{
		return totalVolume;
	}

	public double getTotalValue()
	{
		return totalValue;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public double getScale()
	{
		return scale;
	}
}
