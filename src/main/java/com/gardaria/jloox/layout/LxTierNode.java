package com.gardaria.jloox.layout;

import com.gardaria.jloox.LxComponent;

import java.awt.geom.RectangularShape;
import java.util.Vector;

/** 
 * The LxTierNode class represents a node into a LxTierLayout.
 *
 */
public class LxTierNode
{
	final static String CLASS_NAME = "LxTierNode";
	
	/** 
	 * the parent layout
	 */
	private LxTierLayout _layout=null;
	
	/** 
	 * Corresponding Component
	 */
	private LxComponent 	_component;
	
	/** 
	 * The tier where the node is
	 */
	private int _tier;
	
	/** 
	 * The index where the node is
	 */
	private int _index = NOT_INDEXED;
	
	/** 
	 * Indicates that the node is not indexed
	 */
	private static final int NOT_INDEXED = -1;
	
	/** 
	 * Indicates that the node can not be moved
	 */
	private boolean _fixedLocation=false;
	
	/** 
	 * Indicates that the node can not be reordered
	 */
	private boolean _fixedOrder=false;
	
	/** 
	 * The node weight
	 */
	private double _weight;
	
	/** 
	 * All the link which start or end in this node
	 */
	private Vector _links;
	
	/** 
	 * Return the tier number of the node
	 */
	public int getTier(){return _tier;}
	
	/** 
	 * Set the tier number of the node
	 */
	public void setTier(int tier){_tier=tier;}
	
	/** 
	 * Set an index to the node
	 */
	public void setIndex(int i){_index=i;}
	
	/** 
	 * return the node index
	 */
	public int getIndex(){return _index;}
	
	/** 
	 * Set whether this node is fixed location.
	 * The node must be indexed.
	 */
	public void setFixedLocation(boolean fixedLocation)
	{
		// Both fixed flags require setIndex to have been called first, because a new node starts
		// at NOT_INDEXED (-1).
		if(_index==NOT_INDEXED)
			throw new IllegalStateException("Can not set " + "fixedLocation" + " for this node : the node is not indexed\n") ;
			
		_fixedLocation=fixedLocation;
	}
	
	/**
	 * Indicates if the node is fixed location
	 */
	public boolean isFixedLocation(){return _fixedLocation;}
	
	/** 
	 * Set whether this node is fixed order.
	 * The node must be indexed.
	 */
	public void setFixedOrder(boolean fixedOrder)
	{
		if(_index==NOT_INDEXED)
			throw new IllegalStateException("Can not set " + "fixedOrder" + " for this node : the node is not indexed\n") ;
			
		_fixedOrder=fixedOrder;
	}
	
	/**
	 * Indicates if the node is fixed order
	 */
	public boolean isFixedOrder(){return _fixedOrder;}
	
	/**
	 * Set the component center x location.
	 */
	public void setComponentCenterX(double cX) 
	{
		// Orientation 0 keeps the axes as they are, and any other value swaps x and y. This lets
		// callers always work in tier-relative coordinates. Every setter and getter below follows
		// the same mapping.
		if(_layout.getOrientation() == 0)
			_layout.setComponentCenterX(_component,cX);
		else
			_layout.setComponentCenterY(_component,cX);
	}
	
	/**
	 * Set the component center y location.
	 */
	public void setComponentCenterY(double cY) 
	{
		if(_layout.getOrientation() == 0)
			_layout.setComponentCenterY(_component,cY);
		else
			_layout.setComponentCenterX(_component,cY);
	}
	
	/**
	 * Set the component x location.
	 */
	public void setComponentX(double x) 
	{
		if(_layout.getOrientation() == 0)
			_layout.setComponentX(_component,x);
		else
			_layout.setComponentY(_component,x);
	}
	
	/**
	 * Set the component y location.
	 */
	public void setComponentY(double y) 
	{
		if(_layout.getOrientation() == 0)
			_layout.setComponentY(_component,y);
		else
			_layout.setComponentX(_component,y);
	}
	
	/**
	 * Get the node bounding box center x.
	 */
	public double getComponentCenterX() 
	{
		RectangularShape bounds = _layout.getComponentBounds(_component);
		
		if(_layout.getOrientation() == 0)
            return	bounds.getCenterX();
		else
			return bounds.getCenterY();	
	}
	
	/**
	 * Get the node bounding box center y.
	 */
	public double getComponentCenterY() 
	{
		RectangularShape bounds = _layout.getComponentBounds(_component);
		
		if(_layout.getOrientation() == 0)
            return	bounds.getCenterY();
		else
			return bounds.getCenterX();	
	}
	/**
	 * Get the node x location.
	 */
	public double getComponentX() 
	{
		RectangularShape bounds = _layout.getComponentBounds(_component);
		if(_layout.getOrientation() == 0)
            return	bounds.getX();
		else
			return bounds.getY();	
	}
	
	/**
	 * Get the node y location.
	 */
	public double getComponentY() 
	{
		RectangularShape bounds = _layout.getComponentBounds(_component);
		
		if(_layout.getOrientation() == 0)
            return	bounds.getY();
		else
			return bounds.getX();
	}
	
	/**
	 * Get the node width.
	 */
	public double getComponentWidth() 
	{
		RectangularShape bounds = _layout.getComponentBounds(_component);
		if(_layout.getOrientation() == 0)
            return	bounds.getWidth();
		else
			return bounds.getHeight();	
	}
	
	/**
	 * Get the node height.
	 */
	public double getComponentHeight() 
	{
		RectangularShape bounds = _layout.getComponentBounds(_component);
		
		if(_layout.getOrientation() == 0)
            return	bounds.getHeight();
		else
			return bounds.getWidth();
		

	}
	
	/**
	 * Return the given node weight
	 */
	public double getWeight(){return _weight;}
	
	/**
	 * Return the corresponding Component
	 */
	 public LxComponent getComponent(){return _component;}
	 
	 /**
	  * Add a new link which start or end in the node
	  * Only use by LxTierLayout
	  */
	 void addLink(LxTierLayout.NodeLink l)
	 {
	 	// Vector accepts duplicates, so a link added twice is counted twice in computeWeight.
	 	_links.add(l);
	 }
	 
	 /**
	  * Remove a link
	  * Only use by LxTierLayout
	  * @see LxTierNode#addLink
	  */
	 void removeLink(LxTierLayout.NodeLink l)
	  {
	 	// Only the first matching occurrence is removed.
	 	_links.remove(l);
	 }
	  
	 /**
	  * Remove all links
	  * Only use by LxTierLayout
	  * @see LxTierNode#addLink
	  */
	 void removeAllLinks()
	  {
	 	_links.clear();
	 }
	 
	/**
	 * Return the number of links which start or end in the node
	 */
	public int getLinkCount() { return _links.size(); }
	
	/**
	* Return the link at the specified index.
	 * 
	 * @param index - The index of the link.
	 * @return The link with the specified index.
	 */
	LxTierLayout.NodeLink getLink(int index)
	{   
	    // An index outside 0..getLinkCount()-1 makes Vector.get throw
	    // ArrayIndexOutOfBoundsException.
	    return((LxTierLayout.NodeLink)_links.get(index));	
	}
	 
	 /**
 	 * Build a new node for the specified component.
      *
      * @param layout The layout owning the created node.
      * @param comp   The component to reference in the node.
      * @param tier   The tier of this node.
	 */
	public LxTierNode(LxTierLayout layout,LxComponent comp,int tier)
        {		
		_component = comp;	
		_tier = tier;
		// The list is created here so that the link methods never see null.
		_links = new Vector();
		// The weight stays 0 until computeWeight runs.
		_weight = 0d;
		_layout = layout;
	}
	
	/**
	 * Set the weight of the node. This method can be overridden
	 * if the application needs to define another way of computing the node
	 * weight
	 */
	public void computeWeight()
	{
		// The weight is the mean index of the link endpoints. For example, ordinary links to nodes
		// at index 2 and 5 give (2+5)/2 = 3.5.
		double weight = 0d;
		
		int nbrLinks=0;
		
		// A node with no links keeps weight 0, and the division below is skipped.
		if(getLinkCount()  > 0)
		{
				for(int i=0;i<getLinkCount();i++)
				{
					LxTierLayout.NodeLink li = getLink(i);
					LxTierNode start=li.getStart();
					LxTierNode end=li.getEnd();
					
					LxTierNode other=null;
					
					// A type 1 link contributes the indices of both of its ends, and each end
					// counts as a separate entry. Any other type contributes only the opposite
					// end.
					if(li.getType()!=1)
					{
						if(start==this)
							other=end;
						else other=start;

						// An unindexed neighbour adds -1.
						weight+=other.getIndex();
						nbrLinks++;
					} else
					{
						weight+=start.getIndex();
						nbrLinks++;
						weight+=end.getIndex();
						nbrLinks++;
					}
				}
				// nbrLinks counts entries, not links. It is at least 1 here because every loop
				// pass increments it.
				weight/=nbrLinks;
		}
		_weight=weight;	
	}
}
