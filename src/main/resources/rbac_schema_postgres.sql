-- Role bindings of the DB-backed metadata store (io.confluent.rbacdb.orm.RbacOrmJdbcService).
-- A scope is its path ('organization=..', 'environment=..', ..) and its clusters as
-- 'type=id' elements in type order; the root scope has both empty.
CREATE TABLE role_binding (
  id BIGSERIAL PRIMARY KEY,
  principal TEXT NOT NULL,
  role_name TEXT NOT NULL,
  scope_path TEXT[] NOT NULL,
  scope_clusters TEXT[] NOT NULL,
  UNIQUE (principal, role_name, scope_path, scope_clusters)
);

-- The resources of bindings of roles bound with resources.
CREATE TABLE role_binding_resource (
  role_binding_id BIGINT NOT NULL REFERENCES role_binding (id) ON DELETE CASCADE,
  resource_type TEXT NOT NULL,
  name TEXT NOT NULL,
  pattern_type TEXT NOT NULL,
  PRIMARY KEY (role_binding_id, resource_type, name, pattern_type)
);

-- The flow service admin manages role bindings everywhere.
INSERT INTO role_binding (principal, role_name, scope_path, scope_clusters)
  VALUES ('User:flowserviceadmin', 'CCloudRoleBindingAdmin', '{}', '{}');
