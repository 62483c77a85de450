package com.gardaria.jloox.layout.hierarchy;

/**
 * Orders the changeable rank by the median position of each node's neighbours in the fixed rank;
 * for an even count, the mean of the two middle positions.
 */
public class LxMedianCrossingReducer extends AbstractCrossingReducer {

    public LxMedianCrossingReducer() {
    }

    public String getName() {
        return "Median";
    }

    double weight(double[] positions) {
        int m=positions.length/2;
        if(positions.length%2==1) return positions[m];
        return (positions[m-1]+positions[m])/2;
    }
}
