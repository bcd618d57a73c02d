/*
 * Holds one price candle for a pair and period: open, high, low, start and close times and a
 * count. It travels between Android components as a Parcelable, and the Parcel constructor must
 * read fields in the order writeToParcel writes them. formatPrice picks a fixed number of decimals
 * from the magnitude for the text getters. equals compares every field except count.
 */
package by.mitavel.exmo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class Candle implements Parcelable
{
	private long closeTime;
	private double high;
	private double low;
	private String pairName;
	private String period;
	private long time;
	private double open;
	private int count;

	public Candle()
	{

	}

	public Candle(String pairName, String period, double open, double high, double low, long time)
	{
		this.pairName = pairName;
		this.open = open;
		this.high = high;
		this.low = low;
		this.time = time;
		this.period = period;
	}

	public Candle(String pairName, long closeTime, String period, double open, double high, double low, long time)
	{
		this.pairName = pairName;
		this.open = open;
		this.high = high;
		this.low = low;
		this.time = time;
		this.closeTime = closeTime;
		this.period = period;
	}

	/**
	 * Leaves period null and the prices and closeTime at zero.
	 */
	public Candle(String pairName, long time)
	{
		this.pairName = pairName;
		this.time = time;
	}

	/**
	 * The order is open, high, low, time, closeTime, period, pairName, count, mirroring
	 * writeToParcel.
	 */
	protected Candle(Parcel in)
	{
		open = in.readDouble();
		high = in.readDouble();
		low = in.readDouble();
		time = in.readLong();
		closeTime = in.readLong();
		period = in.readString();
		pairName = in.readString();
		count = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeDouble(open);
		dest.writeDouble(high);
		dest.writeDouble(low);
		dest.writeLong(time);
		dest.writeLong(closeTime);
		dest.writeString(period);
		dest.writeString(pairName);
		dest.writeInt(count);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<Candle> CREATOR = new Creator<Candle>()
	{
		@Override
		public Candle createFromParcel(Parcel in)
		{
			return new Candle(in);
		}

		@Override
		public Candle[] newArray(int size)
		{
			return new Candle[size];
		}
	};

	public double getOpen()
	{
		return open;
	}

	/**
	 * Each pattern fixes its fraction digits, so that many decimals are always printed: 1234.5
	 * becomes "1234.50" and 0.5 becomes "0.50000000". Boundary values fall into the earlier
	 * branch, so 10000 gets one decimal, 1000 two and 100 three. A magnitude of exactly 1, or NaN,
	 * matches no branch and goes through String.valueOf, giving "1.0" or "NaN". The decimal
	 * separator follows the default locale.
	 */
	public String formatPrice(double value)
	{
		double val = Math.abs(value);
		DecimalFormat mDecimalFormat;

		if (val >= 10000)
		{
			mDecimalFormat = new DecimalFormat("#0.0");
		} else if (val <= 10000 & val >= 1000)
		{
			mDecimalFormat = new DecimalFormat("#0.00");
		} else if (val <= 1000 & val >= 100)
		{
			mDecimalFormat = new DecimalFormat("#0.000");
		} else if (val <= 100 & val > 1)
		{
			mDecimalFormat = new DecimalFormat("#0.0000");
		} else if (val < 1)
		{
			mDecimalFormat = new DecimalFormat("#0.00000000");
		} else
		{
			return String.valueOf(value);
		}

		return mDecimalFormat.format(value);
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public double getHigh()
	{
		return high;
	}

	public double getLow()
	{
		return low;
	}

	public long getTime()
	{
		return time;
	}

	public String getPeriod()
	{
		return period;
	}

	/**
	 * count is not compared, so candles that differ only in count are equal. Doubles are compared
	 * with !=, so a NaN field never matches, even against itself.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Candle candle = (Candle) obj;
		if (!candle.pairName.equals(this.pairName))
		{
			return false;
		}

		if (candle.high != high)
		{
			return false;
		}

		if (candle.time != time)
		{
			return false;
		}

		if (candle.closeTime != closeTime)
		{
			return false;
		}

		if (candle.open != open)
		{
			return false;
		}

		if (candle.low != low)
		{
			return false;
		}
		return candle.period.equals(this.period);
	}

	public long getCloseTime()
	{
		return closeTime;
	}

	public String getPairName()
	{
		return pairName;
	}

	public int getCount()
	{
		return count;
	}

	public String getOpenText()
	{
		return formatPrice(open);
	}

	public String getHighText()
	{
		return formatPrice(high);
	}

	public String getLowText()
	{
		return formatPrice(low);
	}
}
