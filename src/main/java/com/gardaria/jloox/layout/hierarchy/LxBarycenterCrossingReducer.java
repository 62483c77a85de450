package com.gardaria.jloox.layout.hierarchy;

/**
 * Orders the changeable rank by the mean position of each node's neighbours in the fixed rank.
 */
public class LxBarycenterCrossingReducer extends AbstractCrossingReducer {

    public LxBarycenterCrossingReducer() {
    }

    public String getName() {
        return "Barycenter";
    }

    double weight(double[] positions) {
        double sum=0;
        for(int i=0;i<positions.length;++i) sum+=positions[i];
        return sum/positions.length;
    }
}
