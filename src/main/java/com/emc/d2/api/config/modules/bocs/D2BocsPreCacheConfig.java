/*
 * Pushes repository content to network locations according to a document-set switch of the
 * precache type, and looks up, creates and saves configurations of that type. The apply method
 * works in two phases. First, for each document set named by the switch, it runs the set's DQL
 * qualifications and pushes each matching object to the locations configured for that set. Then it
 * pushes every object that has content to the switch's default locations. A single
 * D2BocsMethodCache, shared by both phases, ensures that each location and object pair is pushed
 * at most once per call.
 */
package com.emc.d2.api.config.modules.bocs;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.emc.common.dctm.contents.D2BocsUtil;
import com.emc.common.dctm.logs.C6Logger;
import com.emc.common.dctm.utils.DfSessionUtil;
import com.emc.d2.api.config.documentset.D2DocumentSet;
import com.emc.d2.api.config.documentset.D2DocumentSetSwitch;
import com.emc.d2.api.config.documentset.ID2DocumentSet;
import com.emc.d2.api.config.documentset.ID2DocumentSetSwitch;
import com.emc.d2.api.config.modules.D2ModuleConfig;

import java.util.List;

import org.slf4j.Logger;

public final class D2BocsPreCacheConfig extends D2ModuleConfig implements ID2BocsPreCacheConfig
{
	private static final Logger LOG = C6Logger.getAPILogger( D2BocsPreCacheConfig.class.getName() );

	public static ID2BocsPreCacheConfig getInstanceByName( IDfSession session, String objectName ) throws DfException
	{
		return (ID2BocsPreCacheConfig)DfSessionUtil.getObjectByName( session, D2_BOCS_PRECACHE_CONFIG, objectName );
	}

	public static ID2BocsPreCacheConfig newObject( IDfSession session, String objectName ) throws DfException
	{
		return (ID2BocsPreCacheConfig)newObject( session, D2_BOCS_PRECACHE_CONFIG, objectName );
	}

	/**
	 * Returns null when findValidConfigName yields no name for the subject.
	 */
	public static ID2BocsPreCacheConfig findValidConfig( IDfSysObject subject ) throws DfException
	{
		ID2BocsPreCacheConfig result = null;

		String configName = findValidConfigName( subject, D2_BOCS_PRECACHE_CONFIG );
		if ( configName != null )
		{
			result = getInstanceByName( subject.getSession(), configName );
		}

		return result;
	}

	public static void apply( IDfSession session ) throws DfException
	{
		// Created per call and shared by both phases, so an object already pushed to a location in
		// the document-set phase is skipped in the default phase.
		D2BocsMethodCache cache = new D2BocsMethodCache();

		// With no switch, apply does nothing at all.
		ID2DocumentSetSwitch switc = D2DocumentSetSwitch.getInstanceByName( session, D2_BOCS_PRECACHE_CONFIG, false );
		if ( switc != null )
		{
			// Only consecutive repeats of a name are skipped; a name recurring later is processed
			// again, though the cache stops duplicate pushes.
			String previousObjectName = "";
			for ( int i = 0, count = switc.getDocumentSetCount(); i < count; i++ )
			{
				String objectName = switc.getPathDocumentSetNames( i );
				if ( !previousObjectName.equals( objectName ) )
				{
					ID2DocumentSet documentSet = D2DocumentSet.getInstanceByName( session, objectName );
					// Only document sets with no groups are queried; others are skipped, but still
					// become previousObjectName.
					if ( documentSet.getGroupCount() == 0 )
					{
						final List networkLocationIds = switc.getConfigNames( objectName );

						for ( int j = 0; j < documentSet.getDqlCount(); j++ )
						{
							String qualification = documentSet.getDqlQualification( j );
							// The qualification follows "from", so "dm_document where x" becomes
							// "select r_object_id from dm_document where x".
							String dql = "select r_object_id from " + qualification;

							IDfQuery query = new DfQuery();
							IDfCollection col = null;
							try
							{
								query.setDQL( dql );
								col = query.execute( session, IDfQuery.DF_EXEC_QUERY );
								while ( col.next() )
								{
									IDfId objectId = col.getId( "r_object_id" );
									final int typePart = objectId.getTypePart();

									// Skip ids with type parts 0, 11 (folders) and 12 (cabinets)
									if ( ( typePart != 0 ) && ( typePart != 12 ) && ( typePart != 11 ) )
									{
										IDfPersistentObject object = null;
										for ( int k = 0; k < networkLocationIds.size(); k++ )
										{
											String networkLocationId = (String)networkLocationIds.get( k );

											if ( !cache.contains( networkLocationId, objectId ) )
											{
												// The object is fetched lazily, at most once per id,
												// and only if some location still lacks it.
												if ( object == null )
												{
													object = session.getObject( objectId );
												}

												// Objects that are not sysobjects, or that have zero
												// content size, are not pushed but are still
												// recorded in the cache below.
												if ( object instanceof IDfSysObject )
												{
													IDfSysObject sysObject = (IDfSysObject) object;
													if ( sysObject.getContentSize() != 0 )
													{
														try
														{
															// A failed push is logged and swallowed so the
															// remaining locations and objects continue;
															// DfException from the query or getObject still ends
															// apply.
															D2BocsUtil.pushAllContent( networkLocationId, sysObject );
														}
														catch ( Exception e )
														{
															// sink all exceptions for this
															// operation
															LOG.error( "{}", e );
														}
													}
												}

												// Recorded even after a failed or skipped push, so
												// the pair is not retried later in this call.
												cache.add( networkLocationId, objectId );
											}
										}
									}
								}
							}
							finally
							{
								if ( col != null )
								{
									col.close();
								}
							}
						}
					}

					previousObjectName = objectName;
				}
			}

			// Default locations receive every object with content, whatever the document sets
			// select.
			final List methodLocationIds = switc.getDefaultConfigNames();
			if ( methodLocationIds.size() > 0 )
			{
				// The (all) qualifier covers all versions, and the size filter stands in for the
				// content-size check of the first phase.
				String dql = "select r_object_id from dm_sysobject(all) where r_content_size <> 0";
				IDfQuery query = new DfQuery();
				IDfCollection col = null;
				try
				{
					query.setDQL( dql );
					col = query.execute( session, IDfQuery.DF_EXEC_QUERY );
					while ( col.next() )
					{
						IDfId objectId = col.getId( "r_object_id" );
						IDfSysObject sysObject = null;

						for ( int i = 0; i < methodLocationIds.size(); i++ )
						{
							String location = (String)methodLocationIds.get( i );
							if ( !cache.contains( location, objectId ) )
							{
								if ( sysObject == null )
								{
									sysObject = (IDfSysObject) session.getObject( objectId );
								}

								try
								{
									D2BocsUtil.pushAllContent( location, sysObject );
								}
								catch ( Exception e )
								{
									// sink all exceptions for this operation
									LOG.error( "{}", e );
								}

								cache.add( location, objectId );
							}
						}
					}
				}
				finally
				{
					if ( col != null )
					{
						col.close();
					}
				}
			}
		}
	}

	/**
	 * <code>linkIfNew</code> guarantees this persistent object will be linked into the correct documentum layer.
	 * @throws DfException 
	 */
	@Override
	public void save() throws DfException
	{
		linkIfNew( D2_BOCS_PRECACHE_CONFIG );
		super.save();
	}
}
