/* Stand-in for the maker's OGLML page library: something that hands out a local GPI service. */
package com.tallarix.common.oglml.smartgpi;

public interface ILocalGPIServiceProvider {
	GPIService getLocalGPIService();
}
