/*
 * Marks rows of d2_recently_used_profile_s as invalid after a creation, extended or preset
 * configuration has changed. A caller sets the old and new snapshots and then calls invalidate,
 * which reads the profile type from the new snapshot to pick one of two paths. Each path collects
 * the old value configs that no new config validates and turns them into one or more update
 * statements. These run through an IDfApplyExecSQL admin command on the given session. When
 * nothing is found invalid, the update covers the whole profile name without a value filter.
 */
package com.emc.d2.api.recentlyused;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.commands.admin.DfAdminCommand;
import com.documentum.fc.commands.admin.IDfApplyExecSQL;
import com.documentum.fc.common.DfException;
import com.emc.d2.api.config.create.ID2CreateValueConfig;
import com.emc.d2.api.config.preset.ID2PresetValueConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class D2RecentlyUsedProfile implements ID2RecentlyUsedProfile {

	private List<String> m_dictionaryNames;
	/**
	 * Created on first need and not cleared in this class, so on a reused instance the entries
	 * from an earlier invalidate stay and widen the next update.
	 */
	private List<String> m_invalidList;
	private String m_profileName;
	private Integer m_profileType;

	private ID2ConfigValidate m_oldConfig;
	private ID2ConfigValidate m_newConfig;

	@Override
	public void setProfileType(Integer profileType) {
		this.m_profileType = profileType;

	}

	@Override
	public void setOldConfig(ID2ConfigValidate oldConfig) {
		this.m_oldConfig = oldConfig;

	}

	@Override
	public void setNewConfig(ID2ConfigValidate newConfig) {
		this.m_newConfig = newConfig;

	}

	@Override
	public void invalidate(IDfSession session) throws DfException {
		// The type given through setProfileType is replaced here, so the new snapshot's type
		// decides. Values outside the three constants do nothing.
		this.m_profileType = m_newConfig.getmProfileType();
		switch (m_profileType) {
		case ID2RecentlyUsedProfile.CREATION_TYPE:
			invalidateRecentlyUsedProfile(session);
			break;
		case ID2RecentlyUsedProfile.EXTENDED_TYPE:
			invalidateRecentlyUsedProfile(session);
			break;
		case ID2RecentlyUsedProfile.PRESET_TYPE:
			invalidateRecentlyUsedPresetProfile(session);
			break;
		default:
			break;
		}
	}

	/**
	 * Needs creation-type snapshots: the value configs are cast to ID2CreateValueConfig, and the
	 * old dictionary names must be non-null.
	 */
	private void invalidateRecentlyUsedProfile(IDfSession session) throws DfException {
		m_dictionaryNames = m_oldConfig.getmDictionaryNames();
		int size = m_dictionaryNames.size();
		m_profileName = m_oldConfig.getmObjectName();
		StringBuilder sqlBuilder = null;
		// The command object is fetched once and reused with a new query for each statement.
		IDfApplyExecSQL execSQL = (IDfApplyExecSQL) DfAdminCommand.getCommand(109);
		for (Object oldValueConfigObject : m_oldConfig.getmValueConfigs()) {
			ID2CreateValueConfig oldValueConfig = (ID2CreateValueConfig) oldValueConfigObject;
			List<String> idList = m_newConfig.getmValueConfigs().stream()
					.filter(valueConfig -> ((ID2CreateValueConfig) valueConfig).validate(oldValueConfig))
					.map(valuConfig -> ((ID2CreateValueConfig) valuConfig).getObjectRefId())
					.collect(Collectors.toList());
			// An old config with no validating counterpart in the new set is recorded by its
			// object ref id.
			if (idList.size() == 0) {
				if (null == m_invalidList) {
					m_invalidList = new ArrayList<String>();
				}
				m_invalidList.add(oldValueConfig.getObjectRefId());
			}
		}
		if (null != m_invalidList) {
			// Each invalid old config contributes its dictionary value list, which yields one
			// update statement per config.
			List<List<String>> dictionaryValueList = m_oldConfig.getmValueConfigs().stream()
					.filter(valueConfig -> m_invalidList.contains(((ID2CreateValueConfig) valueConfig).getObjectRefId()))
					.map(valueConfig -> ((ID2CreateValueConfig) valueConfig).getDictionaryValues())
					.collect(Collectors.toList());
			for (List<String> dictionaryValue : dictionaryValueList) {
				sqlBuilder = getDefaultInvalidQueryString();
				// Adds one subquery per dictionary name, so each dictionary value list must hold
				// at least as many entries as there are names. The position is stored negated and
				// one-based: names [n1, n2] with values [v1, v2] match v1 at i_position -1 under
				// n1 and v2 at -2 under n2.
				for (int index = 0; index < size; index++) {
					sqlBuilder.append(" and ").append("r_object_id in ( ")
							.append(" select c.r_object_id from d2_recently_used_profile_r c ")
							.append(" where c.dictionary_values='").append(escapeSqlLiteral(dictionaryValue.get(index)))
							.append("' and c.i_position=-").append(index + 1).append(" and  c.dictionary_names='")
							.append(escapeSqlLiteral(m_dictionaryNames.get(index))).append("' ) ");
				}
				execSQL.setQuery(sqlBuilder.toString());
				execSQL.execute(session);
			}

		} else {
			// No invalid value config was found, so the update covers all rows of the profile name
			// and type, narrowed only by the operation types.
			sqlBuilder = getDefaultInvalidQueryString();
			execSQL.setQuery(sqlBuilder.toString());
			execSQL.execute(session);
		}
	}

	private StringBuilder getDefaultInvalidQueryString() {
		StringBuilder queryBuilder = new StringBuilder("update d2_recently_used_profile_s ").append(" set is_invalid=1 ")
				.append(" where ").append(" creation_profile_name=").append("'").append(escapeSqlLiteral(m_profileName))
				.append("' and ").append(" profile_type=").append(m_profileType).append(" ");
		// Operation types come from comparing the new snapshot with the old, and a null or empty
		// list leaves the filter out. For example, a change only in the creation flag appends "
		// and operation_type in (0) ".
		List<Integer> availableList = m_newConfig.getAvaliableList(m_oldConfig);
		if (null != availableList && availableList.size() > 0) {
			queryBuilder.
			append(" and operation_type in (")
					.append(availableList.stream().map(operationType -> operationType + "")
							.collect(Collectors.joining(",")))
					.append(") ");
		}
		return queryBuilder;
	}

	private void invalidateRecentlyUsedPresetProfile(IDfSession session) throws DfException {
		m_profileName = m_oldConfig.getmObjectName();
		StringBuilder sqlBuilder = getDefaultInvalidPresetQueryString();
		IDfApplyExecSQL execSQL = (IDfApplyExecSQL) DfAdminCommand.getCommand(109);
		for (Object oldValueConfigObject : m_oldConfig.getmValueConfigs()) {
			ID2PresetValueConfig oldValueConfig = (ID2PresetValueConfig) oldValueConfigObject;
			List<String> idList = m_newConfig.getmValueConfigs().stream()
					.filter(valueConfig -> ((ID2PresetValueConfig) valueConfig).validate(oldValueConfig))
					.map(valuConfig -> ((ID2PresetValueConfig) valuConfig).getInitParameterName())
					.collect(Collectors.toList());
			if (idList.size() == 0) {
				if (null == m_invalidList) {
					m_invalidList = new ArrayList<String>();
				}
				m_invalidList.add(oldValueConfig.getInitParameterName());
			}
		}
		// Restricts the update to the invalid parameter names: a and b give
		// preset_profile_value_name in ( 'a','b'). With none invalid, every row of the preset
		// config name is updated.
		if (null != m_invalidList) {
			sqlBuilder.append(" and ")
			.append("preset_profile_value_name in ( ")
			.append(m_invalidList.stream()
					.map(parameterName -> "'" + escapeSqlLiteral(parameterName) + "'")
					.collect(Collectors.joining(",")))
			.append(") ");
		}
		execSQL.setQuery(sqlBuilder.toString());
		execSQL.execute(session);
	}

	private StringBuilder getDefaultInvalidPresetQueryString() {
		return new StringBuilder("update d2_recently_used_profile_s ")
				.append(" set is_invalid=1 ")
				.append(" where ")
				.append(" preset_profile_config_name=")
				.append("'")
				.append(escapeSqlLiteral(m_profileName))
				.append("' ");
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value returns null, which StringBuilder.append writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
