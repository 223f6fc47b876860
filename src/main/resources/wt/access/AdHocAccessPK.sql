CREATE SCHEMA IF NOT EXISTS adhocaccesspk;

CREATE OR REPLACE FUNCTION adhocaccesspk.matches(entryowner varchar, owner varchar, qualified numeric)
RETURNS boolean LANGUAGE sql IMMUTABLE AS $body$
    SELECT owner IS NULL OR entryowner = owner OR (qualified = 1 AND entryowner LIKE owner || '.%')
$body$;

CREATE OR REPLACE FUNCTION adhocaccesspk.removepermissions(objectid numeric, owner varchar, qualified numeric)
RETURNS void LANGUAGE plpgsql AS $body$
BEGIN
    IF to_regclass('wtaclentry') IS NULL THEN
        RETURN;
    END IF;
    DELETE FROM wtaclentry WHERE ida3aclreference = objectid::bigint AND adhocaccesspk.matches(wtaclentry.owner, removepermissions.owner, qualified);
END
$body$;

CREATE OR REPLACE FUNCTION adhocaccesspk.mremovepermissions(oids varchar[], owner varchar, qualified numeric)
RETURNS void LANGUAGE plpgsql AS $body$
BEGIN
    IF to_regclass('wtaclentry') IS NULL THEN
        RETURN;
    END IF;
    DELETE FROM wtaclentry WHERE ida3aclreference IN (SELECT split_part(o, ':', 2)::bigint FROM unnest(oids) o)
        AND adhocaccesspk.matches(wtaclentry.owner, mremovepermissions.owner, qualified);
END
$body$;

CREATE OR REPLACE FUNCTION adhocaccesspk.copypermissions(sourceid numeric, targetid numeric, targetclass varchar, owner varchar, qualified numeric)
RETURNS void LANGUAGE plpgsql AS $body$
DECLARE
    idcolumn text;
    copied text;
BEGIN
    IF to_regclass('wtaclentry') IS NULL THEN
        RETURN;
    END IF;
    UPDATE wtaclentry t SET permissionmask = t.permissionmask | s.permissionmask
        FROM wtaclentry s
        WHERE s.ida3aclreference = sourceid::bigint AND adhocaccesspk.matches(s.owner, copypermissions.owner, qualified)
        AND t.ida3aclreference = targetid::bigint AND t.owner IS NOT DISTINCT FROM s.owner
        AND t.ida3principalreference = s.ida3principalreference AND t.permissiontype IS NOT DISTINCT FROM s.permissiontype;
    SELECT a.attname INTO idcolumn FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY (i.indkey)
        WHERE i.indrelid = 'wtaclentry'::regclass AND i.indisprimary;
    SELECT string_agg(quote_ident(column_name), ', ') INTO copied FROM information_schema.columns
        WHERE table_schema = current_schema() AND table_name = 'wtaclentry'
        AND column_name NOT IN (idcolumn, 'classnamekeyaclreference', 'ida3aclreference');
    EXECUTE format('INSERT INTO wtaclentry (%I, classnamekeyaclreference, ida3aclreference, %s) '
        || 'SELECT nextval(''id_sequence''), $1, $2, %s FROM wtaclentry s WHERE s.ida3aclreference = $3 '
        || 'AND adhocaccesspk.matches(s.owner, $4, $5) AND NOT EXISTS (SELECT 1 FROM wtaclentry t WHERE t.ida3aclreference = $2 '
        || 'AND t.owner IS NOT DISTINCT FROM s.owner AND t.ida3principalreference = s.ida3principalreference '
        || 'AND t.permissiontype IS NOT DISTINCT FROM s.permissiontype)', idcolumn, copied, copied)
        USING targetclass, targetid::bigint, sourceid::bigint, owner, qualified;
END
$body$;

CREATE OR REPLACE FUNCTION adhocaccesspk.mcopypermissions(sourceid numeric, targets varchar[], owner varchar, qualified numeric)
RETURNS void LANGUAGE plpgsql AS $body$
DECLARE
    target varchar;
BEGIN
    FOREACH target IN ARRAY coalesce(targets, '{}') LOOP
        PERFORM adhocaccesspk.copypermissions(sourceid, split_part(target, ':', 2)::numeric, split_part(target, ':', 1), owner, qualified);
    END LOOP;
END
$body$;

CREATE OR REPLACE FUNCTION adhocaccesspk.mcopyallpermissions(sources varchar[], targets varchar[])
RETURNS void LANGUAGE plpgsql AS $body$
BEGIN
    FOR i IN 1 .. coalesce(array_length(sources, 1), 0) LOOP
        PERFORM adhocaccesspk.copypermissions(split_part(sources[i], ':', 2)::numeric, split_part(targets[i], ':', 2)::numeric,
            split_part(targets[i], ':', 1), NULL, 1);
    END LOOP;
END
$body$;
