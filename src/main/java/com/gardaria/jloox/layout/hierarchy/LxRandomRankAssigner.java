package com.gardaria.jloox.layout.hierarchy;

import java.util.Random;

/**
 * Gives each node a random rank. The seed is fixed, so a diagram always gets the same layout.
 */
public class LxRandomRankAssigner extends AbstractRankAssigner {

    public LxRandomRankAssigner() {
    }

    public String getName() {
        return "Random";
    }

    int[] computeLevels() {
        Random rand=new Random(12345678);
        int len=network.getNodeCount();
        int[] levels=new int[len];
        for(int i=0;i<len;++i) levels[i]=rand.nextInt(len);
        return levels;
    }
}
