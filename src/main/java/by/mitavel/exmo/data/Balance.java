/*
 * Holds one currency's available and reserved amounts and converts their sum into a BTC, USD or
 * RUB value. A conversion into the currency itself returns the raw total. Otherwise a non-zero
 * divisor is divided into the total before any price is used as a multiplier. USD and RUB fall
 * back to the BTC value times a rate when their price is zero.
 */
package by.mitavel.exmo.data;

public class Balance
{
	private double available = 0.0;
	private double btcDivisor = 0.0;
	private double btcPrice = 0.0;
	private String code;
	private double reserved = 0.0;
	private double rubDivisor = 0.0;
	private double rubPrice = 0.0;
	private double rubRate = 0.0;
	private double usdDivisor = 0.0;
	private double usdPrice = 0.0;
	private double usdRate = 0.0;

	public Balance(String code)
	{

		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public void setAvailable(double v)
	{
		available = v;
	}

	public double getAvailable()
	{
		return available;
	}

	public void setReserved(double v)
	{
		reserved = v;
	}

	public double getReserved()
	{
		return reserved;
	}

	public void setBtcPrice(double price)
	{
		btcPrice = price;
	}

	/**
	 * For example, code "ETH" with available 2, reserved 1, no divisor and btcPrice 0.05 gives 3 ×
	 * 0.05 = 0.15; with btcDivisor 20 it gives 3 / 20 = 0.15 instead.
	 */
	public double getBtcValue()
	{
		if (code.equals("BTC"))
		{
			return (available + reserved);
		} else if (btcDivisor != 0)
		{
			return ((reserved + available) / btcDivisor);
		} else
		{
			return ((reserved + available) * btcPrice);
		}
	}

	public void setUsdPrice(double price)
	{
		usdPrice = price;
	}

	/**
	 * The zero-price check runs before the divisor check, so a divisor alone is ignored while
	 * usdPrice is 0. The fallback multiplies getBtcValue() by usdRate: 0.15 BTC at rate 30000
	 * gives 4500.
	 */
	public double getUsdValue()
	{
		if (code.equals("USD"))
		{
			return (reserved + available);
		} else if (usdPrice == 0)
		{
			System.out.println("USD price = 0 " + code);
			return getBtcValue() * usdRate;
		} else if (usdDivisor != 0)
		{
			return ((reserved + available) / usdDivisor);
		} else
		{
			return ((reserved + available) * usdPrice);
		}
	}

	public void setUsdRate(double rate)
	{
		usdRate = rate;
	}

	/**
	 * Follows the same branch order as getUsdValue, using rubPrice, rubDivisor and rubRate.
	 */
	public double getRubValue()
	{
		if (code.equals("RUB"))
		{
			return (reserved + available);
		} else if (rubPrice == 0)
		{
			System.out.println("Rub price = 0 " + code);
			return getBtcValue() * rubRate;
		} else if (rubDivisor != 0)
		{
			return ((reserved + available) / rubDivisor);
		} else
		{
			return ((reserved + available) * rubPrice);
		}
	}

	public void setRubPrice(double price)
	{
		rubPrice = price;
		System.out.println("Set RUB price " + code + " " + price);
	}

	public void setRubRate(double rate)
	{
		rubRate = rate;
	}

	public void setBtcDivisor(double v)
	{
		btcDivisor = v;
	}

	public void setUsdDivisor(double v)
	{
		usdDivisor = v;
	}

	public void setRubDivisor(double v)
	{
		rubDivisor = v;
	}
}
