/*
 * Groups the trades of one order under a type title for an expandable list. Each trade is stored
 * as a Candle whose high is its volume and whose low is its value.
 */
package by.mitavel.exmo.data;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class TradeGroup extends ExpandableGroup<Candle>
{
	double averagePrice;
	long orderId;
	double scale = 0.0;
	long startTime;
	double totalValue;
	double totalVolume;

	/**
	 * Needs a non-empty list, since startTime reads the first trade. Volumes 2 and 3 with values
	 * 200 and 330 give an average of 530 / 5 = 106; a zero total volume gives NaN or infinity.
	 */
	public TradeGroup(String type, long orderId, List<Candle> trades)
	{
		super(type, trades);
		for (Candle trade : trades)
		{
			totalVolume += trade.getHigh();
			totalValue += trade.getLow();
		}
		averagePrice = totalValue / totalVolume;
		startTime = trades.get(0).getTime();
		this.orderId = orderId;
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
