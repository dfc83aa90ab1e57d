/* Stand-in for the maker's parameter library: a card's parameters by OID, iterated in OID order. */
package com.tallarix.gear.param;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

public class ParamTable implements Iterable<Param<?>> {
	private final ConcurrentSkipListMap<ObjectID, Param<?>> params = new ConcurrentSkipListMap<>();

	public Param<?> get(ObjectID oid) {
		return params.get(oid);
	}

	public void put(Param<?> param) {
		params.put(param.getOid(), param);
	}

	@Override
	public Iterator<Param<?>> iterator() {
		return params.values().iterator();
	}
}
