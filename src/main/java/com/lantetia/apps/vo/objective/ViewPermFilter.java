package com.lantetia.apps.vo.objective;

import java.util.ArrayList;
import java.util.List;

public class ViewPermFilter {
	private List<Long> notVisibleTypes;
	private List<Long> anyTypes;
	private List<Long> ownerTypes;
	private List<Long> creatorTypes;
	private List<Long> sharedTypes;
	
	private boolean hasManager;
	private boolean hasTeamMember;
	private boolean hasTeamLead;
	private List<Long> indirectReporters;
	private List<Long> indirectTeams;
	private String permUserSubQuery;
	private String permTeamSubQuery;
	
	/**
	 * @return the notVisibleTypes
	 */
	public List<Long> getNotVisibleTypes() {
		return notVisibleTypes;
	}
	/**
	 * @param notVisibleTypes the notVisibleTypes to set
	 */
	public void setNotVisibleTypes(List<Long> notVisibleTypes) {
		this.notVisibleTypes = notVisibleTypes;
	}
	
	/**
	 * Lazily creates the list on first add, so the getter returns null until a type is added or a
	 * list is set. Duplicates are kept.
	 */
	public void addNotVisibleType(long type){
		if(notVisibleTypes == null){
			notVisibleTypes = new ArrayList<Long>();
		}
		this.notVisibleTypes.add(type);
	}
	
	/**
	 * @return the anyTypes
	 */
	public List<Long> getAnyTypes() {
		return anyTypes;
	}
	/**
	 * @param anyTypes the anyTypes to set
	 */
	public void setAnyTypes(List<Long> anyTypes) {
		this.anyTypes = anyTypes;
	}
	/**
	 * Same lazy creation as addNotVisibleType; a list given through the setter is appended to
	 * directly, so it must be modifiable.
	 */
	public void addAnyType(long type) {
		if(anyTypes == null){
			anyTypes = new ArrayList<Long>();
		}
		this.anyTypes.add(type);		
	}
	/**
	 * @return the ownerTypes
	 */
	public List<Long> getOwnerTypes() {
		return ownerTypes;
	}
	/**
	 * @param ownerTypes the ownerTypes to set
	 */
	public void setOwnerTypes(List<Long> ownerTypes) {
		this.ownerTypes = ownerTypes;
	}
	/**
	 * Lazily creates the list; duplicates are not filtered.
	 */
	public void addOwnerType(long type) {
		if(ownerTypes == null){
			ownerTypes = new ArrayList<Long>();
		}
		this.ownerTypes.add(type);		
	}
	/**
	 * @return the creatorTypes
	 */
	public List<Long> getCreatorTypes() {
		return creatorTypes;
	}
	/**
	 * @param creatorTypes the creatorTypes to set
	 */
	public void setCreatorTypes(List<Long> creatorTypes) {
		this.creatorTypes = creatorTypes;
	}
	/**
	 * Lazily creates the list; duplicates are not filtered.
	 */
	public void addCreatorType(long type) {
		if(creatorTypes == null){
			creatorTypes = new ArrayList<Long>();
		}
		this.creatorTypes.add(type);		
	}
	/**
	 * @return the sharedTypes
	 */
	public List<Long> getSharedTypes() {
		return sharedTypes;
	}
	/**
	 * @param sharedTypes the sharedTypes to set
	 */
	public void setSharedTypes(List<Long> sharedTypes) {
		this.sharedTypes = sharedTypes;
	}
	
	/**
	 * Lazily creates the list; duplicates are not filtered.
	 */
	public void addSharedType(long type) {
		if(sharedTypes == null){
			sharedTypes = new ArrayList<Long>();
		}
		this.sharedTypes.add(type);		
	}
	
	/**
	 * @return the hasManager
	 */
	public boolean isHasManager() {
		return hasManager;
	}
	/**
	 * @param hasManager the hasManager to set
	 */
	public void setHasManager(boolean hasManager) {
		this.hasManager = hasManager;
	}
	/**
	 * @return the hasTeamMember
	 */
	public boolean isHasTeamMember() {
		return hasTeamMember;
	}
	/**
	 * @param hasTeamMember the hasTeamMember to set
	 */
	public void setHasTeamMember(boolean hasTeamMember) {
		this.hasTeamMember = hasTeamMember;
	}
	/**
	 * @return the hasTeamLead
	 */
	public boolean isHasTeamLead() {
		return hasTeamLead;
	}
	/**
	 * @param hasTeamLead the hasTeamLead to set
	 */
	public void setHasTeamLead(boolean hasTeamLead) {
		this.hasTeamLead = hasTeamLead;
	}
	/**
	 * @return the indirectReporters
	 */
	public List<Long> getIndirectReporters() {
		return indirectReporters;
	}
	/**
	 * @param indirectReporters the indirectReporters to set
	 */
	public void setIndirectReporters(List<Long> indirectReporters) {
		this.indirectReporters = indirectReporters;
	}
	/**
	 * @return the indirectTeams
	 */
	public List<Long> getIndirectTeams() {
		return indirectTeams;
	}
	/**
	 * @param indirectTeams the indirectTeams to set
	 */
	public void setIndirectTeams(List<Long> indirectTeams) {
		this.indirectTeams = indirectTeams;
	}
	/**
	 * @return the permUserSubQuery
	 */
	public String getPermUserSubQuery() {
		return permUserSubQuery;
	}
	/**
	 * @param permUserSubQuery the permUserSubQuery to set
	 */
	public void setPermUserSubQuery(String permUserSubQuery) {
		this.permUserSubQuery = permUserSubQuery;
	}
	/**
	 * @return the permTeamSubQuery
	 */
	public String getPermTeamSubQuery() {
		return permTeamSubQuery;
	}
	/**
	 * @param permTeamSubQuery the permTeamSubQuery to set
	 */
	public void setPermTeamSubQuery(String permTeamSubQuery) {
		this.permTeamSubQuery = permTeamSubQuery;
	}

	/**
	 * Populate the ViewPermFilter
	 *
	 * @param vpf
	 *            the ViewPermFilter
	 *
	 * @return the ViewPermFilter
	 */
	public static ViewPermFilter populate(final ViewPermFilter vpf) {
		// Unlike the vo populate methods, a null input returns null, not an empty filter.
		ViewPermFilter vpFilter = null;
		if (vpf != null) {
			vpFilter = new ViewPermFilter();
			// Lists are passed by reference, not copied, so adding a type to the copy also changes
			// the source's list.
			vpFilter.setNotVisibleTypes(vpf.getNotVisibleTypes());
			vpFilter.setAnyTypes(vpf.getAnyTypes());
			vpFilter.setOwnerTypes(vpf.getOwnerTypes());
			vpFilter.setCreatorTypes(vpf.getCreatorTypes());
			vpFilter.setSharedTypes(vpf.getSharedTypes());
			vpFilter.setHasManager(vpf.isHasManager());
			vpFilter.setHasTeamMember(vpf.isHasTeamMember());
			vpFilter.setHasTeamLead(vpf.isHasTeamLead());
			vpFilter.setIndirectReporters(vpf.getIndirectReporters());
			vpFilter.setIndirectTeams(vpf.getIndirectTeams());
			vpFilter.setPermUserSubQuery(vpf.getPermUserSubQuery());
			vpFilter.setPermTeamSubQuery(vpf.getPermTeamSubQuery());
		}
		return vpFilter;
	}
}
