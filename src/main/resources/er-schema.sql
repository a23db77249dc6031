-- t_er_chat_history holds er_chat_history: fid id, foperatetime operatetime
CREATE TABLE t_er_chat_history (
    fid BIGINT PRIMARY KEY,
    foperatetime TIMESTAMP
);

-- t_er_chat_content holds er_chat_history.entryentity: fid parent, fentryid id, fseq seq, ftype type, fcontent msg, fcontent_tag msg_tag, fcomment comment, fdislikecontent dislikecontent, fmessageid messageid, fskillid skillid, fskilltype skilltype, fmsgtype msgtype, fparentid parentid, fcreatetime chatcreatetime, fchatmodifytime chatmodifytime
CREATE TABLE t_er_chat_content (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    ftype VARCHAR(50),
    fcontent VARCHAR(255),
    fcontent_tag CLOB,
    fcomment VARCHAR(10),
    fdislikecontent VARCHAR(255),
    fmessageid VARCHAR(100),
    fskillid BIGINT,
    fskilltype VARCHAR(50),
    fmsgtype VARCHAR(50),
    fparentid VARCHAR(100),
    fcreatetime TIMESTAMP,
    fchatmodifytime TIMESTAMP
);

-- t_er_stdconfig holds er_stdconfig: fid id, fkey key, fvalue value
CREATE TABLE t_er_stdconfig (
    fid BIGINT PRIMARY KEY,
    fkey VARCHAR(255),
    fvalue VARCHAR(255)
);

CREATE TABLE t_er_payeeuser (
    fid BIGINT,
    fbasedataid BIGINT
);

CREATE TABLE t_er_nreimapplyentry_lk (
    fsbillid BIGINT
);

CREATE TABLE t_er_ntripreimburse_lk (
    fsbillid BIGINT
);
