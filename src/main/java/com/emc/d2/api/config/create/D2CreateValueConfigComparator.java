package com.emc.d2.api.config.create;

import java.util.Comparator;
import java.util.List;

/**
 * Orders by dictionary values pairwise, ignoring case, over the first list's length; the second
 * list must be at least as long. Configs differing only in case compare equal.
 */
public class D2CreateValueConfigComparator  implements Comparator
{
	
	/**
	 * Compare the Dictionary Values one by one, ignoring case
	 */
	@Override
	public int compare(Object object1, Object object2)
	{
		int result = 0;

		ID2CreateValueConfig createValue1 = (ID2CreateValueConfig)object1;
		ID2CreateValueConfig createValue2 = (ID2CreateValueConfig)object2;
		List dictValues1 = createValue1.getDictionaryValues();
		List dictValues2 = createValue2.getDictionaryValues();
		int size = dictValues1.size();
		for(int i=0 ; i<size ; i++)
		{
			String value1 = (String)dictValues1.get(i);
			String value2 = (String)dictValues2.get(i);
			result = value1.compareToIgnoreCase(value2);
			if(result != 0) // Early exit on the first different value
				break;
		}

		return result;
	}
}
