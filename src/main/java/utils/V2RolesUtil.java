/*
 * String names of roles, kept as constants so tests can refer to them.
 */
package utils;

public class V2RolesUtil {
    public static final String ROLE_CCLOUD_BINDING_ADMIN = "CCloudRoleBindingAdmin";
    public static final String ROLE_ORG_ADMIN = "OrganizationAdmin";
    public static final String ROLE_ENV_ADMIN = "EnvironmentAdmin";
    public static final String ROLE_CCLUSTER_ADMIN = "CloudClusterAdmin";
}
