/*
 * A named list entry with a selection flag and a position that starts at -1; two items are equal
 * when their names are equal, whatever their selection or position.
 */
package by.mitavel.exmo.data;

public class SelectableItem
{
	private String name;
	private int position = -1;
	private boolean selected = false;

	public SelectableItem()
	{

	}

	public SelectableItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof SelectableItem))
		{
			return false;
		}
		SelectableItem ci = (SelectableItem) obj;
		return this.name.equals(ci.name);
	}
}
