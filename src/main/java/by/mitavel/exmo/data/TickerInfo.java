/*
 * Holds the latest ticker figures for one pair, such as buy and sell prices, high, low and
 * volumes, plus an optional line chart, and formats prices for display. The price change is
 * measured as buyPrice minus prevBuyPrice, so callers must set prevBuyPrice themselves alongside
 * setBuyPrice.
 */
package by.mitavel.exmo.data;

import com.github.mikephil.charting.data.LineData;

import java.text.DecimalFormat;

public class TickerInfo
{
	private boolean active = false;
	private double buyPrice = 0.0;
	LineData chart = null;
	private double lastTrade = 0.0;
	private double baseVolume = 0.0;
	private double high = 0.0;
	private double sellPrice = 0.0;
	private double low = 0.0;
	private String name;
	private double average = 0.0;
	private double prevBuyPrice = 0.0;
	private double priceDelta = 0.0;
	private long timestamp = 0;
	private double volume = 0.0;

	public TickerInfo()
	{

	}

	public TickerInfo(String pair)
	{
		this.name = pair;
	}

	public LineData getChart()
	{
		return chart;
	}

	public void setLow(double low)
	{
		this.low = low;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setChart(LineData chart)
	{
		this.chart = chart;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setHigh(double high)
	{
		this.high = high;
	}

	public double getBaseVolume()
	{
		return this.baseVolume;
	}

	public void setAverage(double average)
	{
		this.average = average;
	}

	public double getBuyPrice()
	{
		return buyPrice;
	}

	public void setBaseVolume(double baseVolume)
	{
		this.baseVolume = baseVolume;
	}

	/**
	 * Recomputes the delta from prevBuyPrice on every call, replacing the value setBuyPrice
	 * stored; a buy price of 105 against a previous 100 gives 5.
	 */
	public double getPriceDelta()
	{
		priceDelta = buyPrice - prevBuyPrice;
		return priceDelta;
	}

	public void setVolume(double volume)
	{
		this.volume = volume;
	}

	public String getBuyPriceText()
	{
		return formatPrice(buyPrice);
	}

	public void setLastTrade(double lastTrade)
	{
		this.lastTrade = lastTrade;
	}

	public String getSellPriceText()
	{
		return formatPrice(sellPrice);
	}

	public void setBuyPrice(double buyPrice)
	{
		System.out.println("SET_BUY_PRICE" + buyPrice);
		priceDelta = buyPrice - this.buyPrice;
		this.buyPrice = buyPrice;
	}

	public String getLowText()
	{
		return formatPrice(low);
	}

	public void setSellPrice(double sellPrice)
	{
		this.sellPrice = sellPrice;
	}

	public String getHighText()
	{
		return formatPrice(high);
	}

	/**
	 * Unlike Candle's fixed patterns, this sets only a maximum number of fraction digits on the
	 * default locale pattern. Trailing zeros are therefore dropped and large numbers may get
	 * grouping separators: 1234.5 with d 4 prints as "1,234.5" in an English locale. A magnitude
	 * of exactly 1, or NaN, skips formatting and returns String.valueOf.
	 */
	public String formatPrice(double value)
	{
		double val = Math.abs(value);

		DecimalFormat mDecimalFormat = new DecimalFormat();
		int d = 0;

		if (val >= 10000)
		{
			d = 3;
		} else if (val <= 10000 & val >= 1000)
		{
			d = 4;
		} else if (val <= 1000 & val >= 100)
		{
			d = 5;
		} else if (val <= 100 & val > 1)
		{
			d = 6;
		} else if (val < 1)
		{
			d = 8;
		} else
		{
			return String.valueOf(value);
		}

		mDecimalFormat.setMaximumFractionDigits(d);
		return mDecimalFormat.format(value);
	}

	public double getPrevBuyPrice() {
		return prevBuyPrice;
	}

	public void setPrevBuyPrice(double prevBuyPrice) {
		this.prevBuyPrice = prevBuyPrice;
	}
}
