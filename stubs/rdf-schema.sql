-- STAND-IN for the RDF network of the database that NTripleConverter was written for, which can't
-- be had here. On PostgreSQL it keeps models, values and links in the MDSYS tables the converter
-- reads and gives the functions, procedures and triple type it calls. stubs/start-db loads it.

CREATE SCHEMA mdsys;
CREATE SCHEMA sdo_rdf;
CREATE SCHEMA sdo_rdf_internal;
CREATE SCHEMA dbms_assert;

CREATE VIEW dual AS SELECT 'X'::varchar(1) AS dummy;
CREATE DOMAIN number AS numeric;

-- A simple SQL name is a letter followed by letters, digits, _, $ and #, or a double-quoted name;
-- a qualified one is such names joined by dots. Any other name raises an error.
CREATE FUNCTION dbms_assert.simple_sql_name(name text) RETURNS text LANGUAGE plpgsql AS $$
BEGIN
    IF name !~ '^([A-Za-z][A-Za-z0-9_$#]*|"[^"]+")$' THEN
        RAISE EXCEPTION 'invalid SQL name: %', name;
    END IF;
    RETURN name;
END $$;

CREATE FUNCTION dbms_assert.qualified_sql_name(name text) RETURNS text LANGUAGE plpgsql AS $$
BEGIN
    IF name !~ '^([A-Za-z][A-Za-z0-9_$#]*|"[^"]+")(\.([A-Za-z][A-Za-z0-9_$#]*|"[^"]+"))*$' THEN
        RAISE EXCEPTION 'invalid qualified SQL name: %', name;
    END IF;
    RETURN name;
END $$;

CREATE TABLE mdsys.rdf_model$ (
    model_id   serial PRIMARY KEY,
    model_name text NOT NULL UNIQUE
);

-- value_name holds an IRI without its brackets, a blank node as written, or a literal's text
-- between its quotes as written; a text of over 4000 characters is in long_value too.
CREATE TABLE mdsys.rdf_value$ (
    value_id      serial PRIMARY KEY,
    value_name    text NOT NULL,
    value_type    varchar(10) NOT NULL,
    literal_type  text,
    language_type text,
    long_value    text
);
CREATE INDEX rdf_value$_name ON mdsys.rdf_value$ USING hash (value_name);

CREATE SEQUENCE mdsys.rdf_link_id_seq;

CREATE TABLE mdsys.rdf_link$ (
    link_id       integer PRIMARY KEY DEFAULT nextval('mdsys.rdf_link_id_seq'),
    model_id      integer NOT NULL,
    start_node_id integer NOT NULL,
    p_value_id    integer NOT NULL,
    end_node_id   integer NOT NULL,
    reif_link     char(1) NOT NULL DEFAULT 'N'
);
CREATE INDEX rdf_link$_spo ON mdsys.rdf_link$ (model_id, start_node_id, p_value_id, end_node_id);

-- A model's open batch part, and the links queued in it until the exchange moves them in.
CREATE TABLE mdsys.rdf_batch$ (
    model_id  integer PRIMARY KEY,
    part_name text NOT NULL
);
CREATE TABLE mdsys.rdf_batch_link$ (
    link_id       integer PRIMARY KEY,
    model_id      integer NOT NULL,
    start_node_id integer NOT NULL,
    p_value_id    integer NOT NULL,
    end_node_id   integer NOT NULL
);

CREATE TYPE sdo_rdf_triple_s AS (
    rdf_t_id integer,
    rdf_m_id integer,
    rdf_s_id integer,
    rdf_p_id integer,
    rdf_o_id integer
);

-- The model's id, or NULL when no model has that name.
CREATE FUNCTION sdo_rdf.get_model_id(model_name text) RETURNS integer LANGUAGE sql STABLE AS $$
    SELECT model_id FROM mdsys.rdf_model$ WHERE model_name = $1
$$;

-- Makes a model and its view mdsys.rdfm_<name> over its links; returns the model's id.
CREATE FUNCTION sdo_rdf.create_rdf_model(model text) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    id integer;
BEGIN
    INSERT INTO mdsys.rdf_model$ (model_name) VALUES (model) RETURNING model_id INTO id;
    EXECUTE format('CREATE VIEW mdsys.%I AS SELECT * FROM mdsys.rdf_link$ WHERE model_id = %s',
                   'rdfm_' || lower(model), id);
    RETURN id;
END $$;

-- The id of the model with that name, or of that id; an error when there is none.
CREATE FUNCTION mdsys.model_id(model text) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    id integer := sdo_rdf.get_model_id(model);
BEGIN
    IF id IS NULL THEN
        RAISE EXCEPTION 'unknown model: %', model;
    END IF;
    RETURN id;
END $$;

CREATE FUNCTION mdsys.model_id(id integer) RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM mdsys.rdf_model$ WHERE model_id = id) THEN
        RAISE EXCEPTION 'unknown model id: %', id;
    END IF;
    RETURN id;
END $$;

-- The value of an N-Triples term as written: <iri> is UR, _:x is BN, "text" is PL, "text"@lang
-- is PL@ and "text"^^<datatype> is TL; a text of over 4000 characters makes PLL, PLL@ or TLL.
-- An existing value is reused; otherwise it is made when make is true, and NULL is returned when
-- it is false. Anything else raises an error.
CREATE FUNCTION mdsys.value_id(term text, make boolean DEFAULT true) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    parts text[];
    vname text;
    vtype text;
    ltype text;
    lang  text;
    id    integer;
BEGIN
    IF term ~ '^<[^<>]*>$' THEN
        vname := substr(term, 2, length(term) - 2);
        vtype := 'UR';
    ELSIF term ~ '^_:\S+$' THEN
        vname := term;
        vtype := 'BN';
    ELSE
        parts := regexp_match(term, '^"(.*)"(@([A-Za-z0-9-]+)|\^\^<([^<>]*)>)?$');
        IF parts IS NULL THEN
            RAISE EXCEPTION 'not an RDF term: %', term;
        END IF;
        vname := parts[1];
        lang := parts[3];
        ltype := parts[4];
        vtype := CASE WHEN lang IS NOT NULL THEN 'PL@' WHEN ltype IS NOT NULL THEN 'TL' ELSE 'PL' END;
        IF length(vname) > 4000 THEN
            vtype := replace(vtype, 'L', 'LL');
        END IF;
    END IF;
    SELECT value_id INTO id FROM mdsys.rdf_value$
     WHERE value_name = vname AND value_type = vtype
       AND literal_type IS NOT DISTINCT FROM ltype AND language_type IS NOT DISTINCT FROM lang;
    IF id IS NULL AND make THEN
        INSERT INTO mdsys.rdf_value$ (value_name, value_type, literal_type, language_type, long_value)
        VALUES (vname, vtype, ltype, lang, CASE WHEN vtype LIKE '%LL%' THEN vname END)
        RETURNING value_id INTO id;
    END IF;
    RETURN id;
END $$;

-- The statement resource that stands for a triple where a triple id is given.
CREATE FUNCTION mdsys.statement_id(triple_id integer) RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM mdsys.rdf_link$ WHERE link_id = triple_id) THEN
        RAISE EXCEPTION 'no triple with id %', triple_id;
    END IF;
    RETURN mdsys.value_id('<urn:rdf-triple:' || triple_id || '>');
END $$;

-- Adds a link to a model, or finds the one it already has.
CREATE FUNCTION mdsys.add_link(model integer, s integer, p integer, o integer, reif char DEFAULT 'N')
RETURNS sdo_rdf_triple_s LANGUAGE plpgsql AS $$
DECLARE
    id integer;
BEGIN
    SELECT link_id INTO id FROM mdsys.rdf_link$
     WHERE model_id = model AND start_node_id = s AND p_value_id = p AND end_node_id = o
       AND reif_link = reif;
    IF id IS NULL THEN
        INSERT INTO mdsys.rdf_link$ (model_id, start_node_id, p_value_id, end_node_id, reif_link)
        VALUES (model, s, p, o, reif) RETURNING link_id INTO id;
    END IF;
    RETURN (id, model, s, p, o)::sdo_rdf_triple_s;
END $$;

-- Queues a link in the model's open batch part, unless the model or the part has it already.
CREATE FUNCTION mdsys.queue_link(model integer, s integer, p integer, o integer)
RETURNS sdo_rdf_triple_s LANGUAGE plpgsql AS $$
DECLARE
    id integer;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM mdsys.rdf_batch$ WHERE model_id = model) THEN
        RAISE EXCEPTION 'no batch part open for model id %', model;
    END IF;
    SELECT link_id INTO id FROM (
        SELECT link_id, model_id, start_node_id, p_value_id, end_node_id
          FROM mdsys.rdf_link$ WHERE reif_link = 'N'
        UNION ALL
        SELECT link_id, model_id, start_node_id, p_value_id, end_node_id FROM mdsys.rdf_batch_link$
    ) l WHERE model_id = model AND start_node_id = s AND p_value_id = p AND end_node_id = o;
    IF id IS NULL THEN
        INSERT INTO mdsys.rdf_batch_link$ VALUES (nextval('mdsys.rdf_link_id_seq'), model, s, p, o)
        RETURNING link_id INTO id;
    END IF;
    RETURN (id, model, s, p, o)::sdo_rdf_triple_s;
END $$;

-- The triple's link id in the model, or NULL when the model lacks the triple.
CREATE FUNCTION sdo_rdf.get_triple_id(model_name text, s text, p text, o text) RETURNS integer
LANGUAGE sql AS $$
    WITH v AS (SELECT mdsys.value_id($2, false) s, mdsys.value_id($3, false) p,
                      mdsys.value_id($4, false) o)
    SELECT l.link_id FROM v, mdsys.rdf_link$ l
     WHERE l.model_id = sdo_rdf.get_model_id($1) AND l.reif_link = 'N'
       AND l.start_node_id = v.s AND l.p_value_id = v.p AND l.end_node_id = v.o
$$;

-- The constructors: each adds the triple to the model named and returns it. An integer subject or
-- object is a triple id, whose statement resource stands there.
CREATE FUNCTION sdo_rdf_triple_s(model_name text, s text, p text, o text) RETURNS sdo_rdf_triple_s
LANGUAGE sql AS $$
    SELECT mdsys.add_link(mdsys.model_id($1), mdsys.value_id($2), mdsys.value_id($3), mdsys.value_id($4))
$$;

CREATE FUNCTION sdo_rdf_triple_s(model_name text, s integer, p text, o text) RETURNS sdo_rdf_triple_s
LANGUAGE sql AS $$
    SELECT mdsys.add_link(mdsys.model_id($1), mdsys.statement_id($2), mdsys.value_id($3), mdsys.value_id($4))
$$;

CREATE FUNCTION sdo_rdf_triple_s(model_name text, s text, p text, o integer) RETURNS sdo_rdf_triple_s
LANGUAGE sql AS $$
    SELECT mdsys.add_link(mdsys.model_id($1), mdsys.value_id($2), mdsys.value_id($3), mdsys.statement_id($4))
$$;

CREATE FUNCTION sdo_rdf_triple_s(model_name text, s integer, p text, o integer) RETURNS sdo_rdf_triple_s
LANGUAGE sql AS $$
    SELECT mdsys.add_link(mdsys.model_id($1), mdsys.statement_id($2), mdsys.value_id($3), mdsys.statement_id($4))
$$;

-- The blank-node model id must name a model.
CREATE FUNCTION sdo_rdf_triple_s(model_name text, s text, p text, o text, bn_model_id integer)
RETURNS sdo_rdf_triple_s LANGUAGE plpgsql AS $$
BEGIN
    PERFORM mdsys.model_id(bn_model_id);
    RETURN sdo_rdf_triple_s(model_name, s, p, o);
END $$;

-- The 'BATCH' forms queue the triple in the model's open part; it joins the model at the exchange.
CREATE FUNCTION sdo_rdf_triple_s(model_id integer, s text, p text, o text, batch text)
RETURNS sdo_rdf_triple_s LANGUAGE sql AS $$
    SELECT mdsys.queue_link($1, mdsys.value_id($2), mdsys.value_id($3), mdsys.value_id($4))
$$;

CREATE FUNCTION sdo_rdf_triple_s(model_id integer, s text, p text, o text, batch text, bn_model_id integer)
RETURNS sdo_rdf_triple_s LANGUAGE plpgsql AS $$
BEGIN
    PERFORM mdsys.model_id(bn_model_id);
    RETURN sdo_rdf_triple_s(model_id, s, p, o, batch);
END $$;

-- Reifies a triple of the model: its statement resource is typed rdf:Statement by a reification link.
CREATE FUNCTION sdo_rdf_triple_s(model_name text, triple_id integer) RETURNS sdo_rdf_triple_s
LANGUAGE sql AS $$
    SELECT mdsys.add_link(mdsys.model_id($1), mdsys.statement_id($2),
                          mdsys.value_id('<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>'),
                          mdsys.value_id('<http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement>'), 'Y')
$$;

-- Opens the model's batch part, dropping what an earlier batch left queued.
CREATE FUNCTION sdo_rdf_internal.start_batch$(model_id integer, model_name text, part_name text)
RETURNS void LANGUAGE sql AS $$
    DELETE FROM mdsys.rdf_batch_link$ WHERE model_id = $1;
    INSERT INTO mdsys.rdf_batch$ VALUES ($1, $3)
        ON CONFLICT (model_id) DO UPDATE SET part_name = excluded.part_name;
$$;

-- Moves the links queued in the model's open part into the model and closes the part.
CREATE FUNCTION sdo_rdf_internal.exchange_model_part$(model integer, part text) RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM mdsys.rdf_batch$ WHERE model_id = model AND part_name = part;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'no batch part % open for model id %', part, model;
    END IF;
    INSERT INTO mdsys.rdf_link$ (link_id, model_id, start_node_id, p_value_id, end_node_id)
        SELECT * FROM mdsys.rdf_batch_link$ WHERE model_id = model;
    DELETE FROM mdsys.rdf_batch_link$ WHERE model_id = model;
END $$;
